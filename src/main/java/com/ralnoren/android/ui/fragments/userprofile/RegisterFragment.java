/*
 * Creates an account with email and password, or signs in with Facebook, and then moves to
 * WhatsOnFragment. The register button validates the three fields locally before calling
 * ApiUserFacade.registerUsingEmail. Facebook results arrive through onActivityResult, are handed
 * to the CallbackManager made in onCreate and reach the FacebookCallback registered in
 * onCreateView. The Facebook path also sends the device token and refreshes user data, while the
 * email path only navigates. showLoadingIndicator covers the page during each request, and
 * showAlertDialog reports every validation or backend failure.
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

public class RegisterFragment extends AbstractBaseFragment  {

    private View loadingView;
    private EditText emailField;
    private EditText passwordField;
    private EditText passwordRepeatField;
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

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides the search action if the menu holds it; this runs because onCreateView calls
        // setHasOptionsMenu(true).
        MenuItem searchMenu = menu.findItem(R.id.menu_search);
        if (searchMenu != null)
            searchMenu.setVisible(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        /* Inflate the layout and look up the loading overlay */
        View rootView = super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_page_register);
        // Kept as a field because the response callbacks use it for visibility and resources after
        // this method has returned.
        loadingView = rootView.findViewById(R.id.loading_container_overlay);

        emailField = rootView.findViewById(R.id.email_field);
        passwordField = rootView.findViewById(R.id.password_field);
        passwordRepeatField = rootView.findViewById(R.id.password_repeat_field);
        Button registerEmailBtn = rootView.findViewById(R.id.register_email_btn);
        registerEmailBtn.setOnClickListener( v ->{
            // Only the first failing check is shown: any empty field, then email form, then
            // password length, then mismatch.
            if (emailField.getText().length() == 0 || passwordField.getText().length() == 0 || passwordRepeatField.getText().length() == 0){
                showAlertDialog(null, getResources().getString(R.string.register_empty_fields));

            }else if (emailField.getText().length() < 5 || !Patterns.EMAIL_ADDRESS.matcher(emailField.getText()).matches()){
                showAlertDialog(null, getResources().getString(R.string.register_email_not_valid));

            }else if (passwordField.getText().length() < 3 || passwordRepeatField.getText().length() < 3 ){
                showAlertDialog(null, getResources().getString(R.string.register_password_too_short));
            }else if (!passwordField.getText().toString().equals(passwordRepeatField.getText().toString())){
                showAlertDialog(null, getResources().getString(R.string.register_password_not_matching));
            }else{

                // Stays visible until one of the two callbacks below hides it.
                showLoadingIndicator(true);
                ApiUserFacade.getInstance().registerUsingEmail(emailField.getText().toString(),
                        passwordField.getText().toString(),
                        response ->{
                            // Email registration only navigates, while the page is still shown. It
                            // does not send the device token or refresh user data here.
                            showLoadingIndicator(false);
                            if (isAdded()) getOnFragmentChangeListener().pushFragment(new WhatsOnFragment());
                        }, error -> {
                            showLoadingIndicator(false);
                            // A 409 status means the email is already registered. Any other
                            // status, or no response, is shown as a connection error.
                            // The strings come through a view: the page may have been left by now.
                            if (error != null && error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_CONFLICT)
                                showAlertDialog(null, loadingView.getResources().getString(R.string.register_already_registerd));
                            else
                                showAlertDialog(loadingView.getResources().getString(R.string.dialog_connection_error_title), loadingView.getResources().getString(R.string.dialog_connection_error_message));
                        });
            }
        });


        // Same Facebook flow as on the login page, except that this page does not set the button
        // text.
        LoginButton loginBtn = rootView.findViewById(R.id.authButton);
        loginBtn.setFragment(this); // Deliver the login result to this fragment's onActivityResult
        // Asks Facebook for the email address and public profile.
        loginBtn.setPermissions("email", "public_profile");
        // Each click sets a static flag on MainActivity; the login itself is reported to the
        // callback registered below.
        loginBtn.setOnClickListener(v -> {
            // Mark that the app will be resumed from an external activity
            MainActivity.resumedFromExternalActivity = true;
        });
        loginBtn.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            public void onSuccess(LoginResult loginResult) {
                // The Facebook access token is then sent to the backend, which logs in or creates
                // the account.
                showLoadingIndicator(true);

                // Facebook login success, request our backend
                ApiUserFacade.getInstance().loginOrRegisterUsingFacebook(loginResult.getAccessToken().getToken(), response -> {
                    // The device token is sent with null callbacks, and the context is taken from
                    // the stored loading view rather than from the fragment.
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
                Logger.e("RegisterFragment :: Facebook error", exception);
                // Unlike the other alerts, this text is fixed here and not taken from resources.
                showAlertDialog("Facebook login failed", "Please check your facebook settings.");
            }

        });

        /* Set up the action bar */
        ActionBarHelper.setActionBarShowTitle(((AppCompatActivity) getActivity()).getSupportActionBar(), true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.register_title);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);

        /* Setup Menu */
        this.setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Here super runs before the CallbackManager gets the result; the Facebook callback is
        // reached only through this forwarding.
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void showAlertDialog(String title, String msg){
        // Does nothing when the fragment has no activity or the activity is finishing, so late
        // callbacks do not open a dialog on a closing screen. A null title or message is left out;
        // the neutral button only closes the dialog.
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
