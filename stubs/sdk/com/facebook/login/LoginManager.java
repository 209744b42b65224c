// Stand-in for Facebook Login (served, but useless without Facebook). There is one stand-in
// Facebook user on the device, with one token for the life of the process. A login comes back the
// way the real flow does: as an activity result (RESULT_OK with the token) delivered to the
// fragment, which hands it to its CallbackManager; that calls the registered FacebookCallback.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.UUID;

public class LoginManager {
    public static final int REQUEST_CODE = 0x7A11;
    private static final String EXTRA_TOKEN = "com.facebook.login.token";
    private static final String USER_TOKEN = "fb-standin-" + UUID.randomUUID().toString().replace("-", "");
    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public void logIn(Fragment fragment) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fragment.isAdded()) {
                Intent data = new Intent().putExtra(EXTRA_TOKEN, USER_TOKEN);
                fragment.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, data);
            }
        });
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
            } else if (data == null || data.getStringExtra(EXTRA_TOKEN) == null) {
                callback.onError(new FacebookException("Login result carried no access token"));
            } else {
                AccessToken token = new AccessToken(data.getStringExtra(EXTRA_TOKEN));
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            }
            return true;
        });
    }
}
