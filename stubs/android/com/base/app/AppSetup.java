// Stand-in for com.base.app.AppSetup, an outside setup helper: it only keeps the name it is given.
package com.base.app;

import android.content.Context;

public class AppSetup {
    private String name;

    public static AppSetup with(Context context) { return new AppSetup(); }

    public void setName(String name) { this.name = name; }
}
