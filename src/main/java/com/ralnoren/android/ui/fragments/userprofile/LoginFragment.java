/*
 * Signs the user in, either with email and password or with a Facebook account, and moves to
 * WhatsOnFragment once the backend accepts. The email button checks the fields locally and only
 * then calls ApiUserFacade. The Facebook result arrives through onActivityResult, which hands it
 * to the CallbackManager made in onCreate, and that calls the registered FacebookCallback. Both
 * successful paths send the device token, push the next page if the fragment is still added and
 * refresh user info, followed series and watchlist in the background.
 */
package com.ralnoren.android.ui.fragments.userprofile;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.ralnoren.android.R;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;
import com.ralnoren.android.ui.fragments.WhatsOnFragment;
import com.ralnoren.android.ui.util.ActionBarHelper;
import com.ralnoren.android.util.ApplicationProperties;
import com.ralnoren.android.util.Logger;

import java.net.HttpURLConnection;

public class LoginFragment extends AbstractBaseFragment {

    private View loadingView;
    private EditText emailField;
    private EditText passwordField;
    /**
     * Made in onCreate rather than with the view; onActivityResult and the Facebook button both
     * use this one instance.
     */
    private CallbackManager callbackManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callbackManager = CallbackManager.Factory.create();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        /* Inflate the layout and look up the loading overlay */
        View rootView = super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_page_login);
        // Kept as a field because the response callbacks use it for visibility, context and
        // resources after this method has returned.
        loadingView = rootView.findViewById(R.id.loading_container_overlay);

        emailField = rootView.findViewById(R.id.email_field);
        passwordField = rootView.findViewById(R.id.password_field);
        Button loginEmailBtn = rootView.findViewById(R.id.login_email_btn);

        loginEmailBtn.setOnClickListener( v ->{
            // Checks run in order and only the first failure is shown: empty fields, then email
            // form, then password length.
            if (emailField.getText().length() == 0 || passwordField.getText().length() == 0){
                showAlertDialog(null, getResources().getString(R.string.login_empty_fields));

            }else if (emailField.getText().length() < 5 || !Patterns.EMAIL_ADDRESS.matcher(emailField.getText()).matches()){
                showAlertDialog(null, getResources().getString(R.string.login_email_not_valid));

            }else if (passwordField.getText().length() < 3 ){
                showAlertDialog(null, getResources().getString(R.string.login_password_too_short));

            }else{

                // The overlay stays until one of the two callbacks below hides it.
                showLoadingIndicator(true);
                ApiUserFacade.getInstance().loginUsingEmail(emailField.getText().toString(),
                        passwordField.getText().toString(),
                        response ->{
                            /* Send GCMToken to backend (silently) */
                            ApiUserFacade.getInstance().user.addDevice(ApplicationProperties.getGcmToken(loadingView.getContext()), null, null);
                            showLoadingIndicator(false);
                            /* Show WhatsOnFragment, unless the page has been left */
                            if (isAdded()) getOnFragmentChangeListener().pushFragment(new WhatsOnFragment());

                            /* Refresh data in background */
                            ApiUserFacade.getInstance().refreshUserInfo(null, null);
                            // The callbacks are null, so their results are not handled here and
                            // navigation does not wait on them.
                            ApiUserFacade.getInstance().user.getFollowedSeries(true, null, null);
                            ApiUserFacade.getInstance().user.getWatchlist(true, null, null);

                        }, error -> {
                            showLoadingIndicator(false);
                            // Only a 401 status means the credentials were not found. Any other
                            // status, or no network response at all, is shown as a connection
                            // error.
                            // The strings come through a view: the page may have been left by now.
                            if (error != null && error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED){
                                showAlertDialog(null, loadingView.getResources().getString(R.string.login_not_found));
                            }else{
                                showAlertDialog(loadingView.getResources().getString(R.string.dialog_connection_error_title), loadingView.getResources().getString(R.string.dialog_connection_error_message));
                            }
                        });

            }
        });


        // The Facebook button: the click listener only sets a static flag on MainActivity, while
        // the login result is reported to the callback registered below.
        LoginButton loginBtn = rootView.findViewById(R.id.authButton);
        loginBtn.setText(getString(R.string.login_facebook_btn));
        loginBtn.setFragment(this); // Deliver the login result to this fragment's onActivityResult
        // Asks Facebook for the email address and public profile.
        loginBtn.setPermissions("email", "public_profile");
        loginBtn.setOnClickListener(v -> {
            // Mark that the app will be resumed from an external activity
            MainActivity.resumedFromExternalActivity = true;
        });
        loginBtn.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            public void onSuccess(LoginResult loginResult) {
                // The Facebook access token is sent to the backend, which logs in or creates the
                // account; the success path then matches the email login.
                showLoadingIndicator(true);
                // Facebook login success, request our backend
                ApiUserFacade.getInstance().loginOrRegisterUsingFacebook(loginResult.getAccessToken().getToken(), response -> {

                    // As in the email login, the device token is sent with null callbacks, and the
                    // context is taken from the stored loading view rather than from the fragment.
                    ApiUserFacade.getInstance().user.addDevice(ApplicationProperties.getGcmToken(loadingView.getContext()), null, null);
                    showLoadingIndicator(false);
                    if (isAdded()) getOnFragmentChangeListener().pushFragment(new WhatsOnFragment());

                    /* Refresh data in background */
                    ApiUserFacade.getInstance().refreshUserInfo(null, null);
                    ApiUserFacade.getInstance().user.getFollowedSeries(true, null, null);
                    ApiUserFacade.getInstance().user.getWatchlist(true, null, null);

                }, error -> {
                    // Every backend failure here, whatever its status, is shown as a connection
                    // error.
                    showLoadingIndicator(false);
                    showAlertDialog(loadingView.getResources().getString(R.string.dialog_connection_error_title), loadingView.getResources().getString(R.string.dialog_connection_error_message));
                });
            }

            // Cancelling the Facebook screen leaves the page as it is, with no message.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
                Logger.e("LoginFragment :: Facebook error", exception);
                // Unlike the other alerts, this text is fixed here and not taken from resources.
                showAlertDialog("Facebook login failed", "Please check your facebook settings.");
            }

        });

        /* Set up the action bar */
        ActionBarHelper.setActionBarShowTitle(((AppCompatActivity) getActivity()).getSupportActionBar(), true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.login_title);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);

        /* Setup Menu */
        this.setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem searchMenu = menu.findItem(R.id.menu_search);
        if (searchMenu != null){
            searchMenu.setVisible(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The CallbackManager gets the result first; it routes a Facebook login result to the
        // callback registered in onCreateView.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing when the fragment has no activity or the activity is finishing, so late
     * callbacks do not open a dialog on a closing screen. A null title or message is left out; the
     * neutral button has no listener and only closes the dialog.
     */
    private void showAlertDialog(String title, String msg){
        if (getActivity() != null && !getActivity().isFinishing()){
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            if (title != null){
                dialog.setTitle(title);
            }
            if (msg != null){
                dialog.setMessage(msg);
            }
            dialog.setNeutralButton(R.string.dialog_button_neutral, null);
            dialog.show();
        }
    }

    private void showLoadingIndicator(boolean showIndicator){
        // GONE rather than INVISIBLE, so the hidden overlay takes no layout space.
        loadingView.setVisibility(showIndicator ? View.VISIBLE : View.GONE);
    }
}
