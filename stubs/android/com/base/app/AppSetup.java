// Stand-in for com.base.app.AppSetup, an outside setup helper: it takes the name it is given and keeps nothing.
package com.base.app;

import android.content.Context;

public class AppSetup {
    public static AppSetup with(Context context) { return new AppSetup(); }

    public void setName(String name) {
    }
}
