// Stand-in for the Facebook SDK's LoginManager (facebook-login). There is no Facebook app or server:
// logInWithReadPermissions starts an intent to nothing real for a result (REQUEST_CODE, as the real SDK's
// login request code); when the activity forwards that result to the CallbackManager, the registered
// callback gets the account testAccountEmail names (token "facebook-token:<email>"), or onCancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    /** Test hook: the e-mail of the Facebook account that the next login returns; null = cancelled. */
    public static String testAccountEmail;
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() { return INSTANCE; }

    /**
     * The permissions are neither asked for nor recorded here; the real login requests each one,
     * and its token lists those granted.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerLoginCallback(callback);
    }
}
