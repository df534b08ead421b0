// Stand-in for the Facebook SDK's CallbackManager (facebook-core). The login answer is given here, when
// the activity forwards the result of the login request (LoginManager.REQUEST_CODE): success with the
// account LoginManager.testAccountEmail names if the result is RESULT_OK, otherwise cancelled.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {
    private FacebookCallback<LoginResult> loginCallback;

    private CallbackManager() {
    }

    public static class Factory {
        public static CallbackManager create() { return new CallbackManager(); }
    }

    public void registerLoginCallback(FacebookCallback<LoginResult> callback) { loginCallback = callback; }

    /**
     * The data intent is not read here; the real CallbackManager decodes the login outcome from
     * that intent.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE || loginCallback == null) return false;
        String email = LoginManager.testAccountEmail;
        if (resultCode == Activity.RESULT_OK && email != null) {
            loginCallback.onSuccess(new LoginResult(new AccessToken("facebook-token:" + email, "fb-" + Integer.toHexString(email.hashCode()))));
        } else {
            loginCallback.onCancel();
        }
        return true;
    }
}
