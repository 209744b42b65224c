/*
 * Robolectric tests that walk the member page (email login, email registration, Facebook, logout)
 * through the main activity's left drawer, against the API that ApiFacade.API_URL_PROPERTY names.
 * registerAccount first builds an email account and logs out, so each test starts from
 * AppFlow.firstRun with a new user. open goes from the Login entry to MemberFragment and on to one
 * of its forms. submit and leaveWhilePending both use send, which clears ShadowAlertDialog before
 * each tap so that only the dialog from that tap is read. The ApiUserFacade singleton carries the
 * user across every step of a test, and assertions read its state directly.
 */
package com.ralnoren.android.ui.fragments.userprofile;

import static com.ralnoren.android.AppFlow.page;
import static com.ralnoren.android.AppFlow.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralnoren.android.AppFlow;
import com.ralnoren.android.R;
import com.ralnoren.android.api.Answer;
import com.ralnoren.android.api.ApiFacade;
import com.ralnoren.android.api.model.UserInfoData;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.api.user.model.UserType;
import com.ralnoren.android.host.Host;
import com.ralnoren.android.ui.LaunchActivity;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.NavigationDrawerActivity.DrawerItem;
import com.ralnoren.android.ui.NavigationDrawerActivity.LeftMenuItem;
import com.ralnoren.android.ui.fragments.WhatsOnFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MemberFragmentTest {
    /**
     * The account that registerAccount creates; "ab" is too short where PASSWORD passes, and
     * "wrong" is a well-formed password that the server refuses.
     */
    private static final String EMAIL = "viewer@example.uk", PASSWORD = "secret1";

    /**
     * Always the same singleton, so a login done by one step is the user that later steps and
     * assertions see.
     */
    private static ApiUserFacade facade() {
        return ApiUserFacade.getInstance();
    }

    /**
     * Scans adapter positions from 0 until a row's id matches; the item must be in the menu, since
     * the loop has no end check of its own.
     */
    private static int entry(ListView menu, LeftMenuItem item) {
        // The position found here also serves as the row id in menu().
        int i = 0;
        while (((DrawerItem) menu.getItemAtPosition(i)).id != item) i++;
        return i;
    }

    /** Taps the left menu's entry. */
    public static void menu(MainActivity main, LeftMenuItem item) {
        ListView menu = main.findViewById(R.id.left_navigation_list);
        int i = entry(menu, item);
        // Fires the list's item-click listener directly, with no row view and with the position
        // also passed as the row id.
        menu.performItemClick(null, i, i);
    }

    /** The label of the Login/Logout entry as drawn. */
    private static String loginLabel(MainActivity main) {
        ListView menu = main.findViewById(R.id.left_navigation_list);
        // Asks the adapter for a fresh row instead of reading an on-screen child, so the label
        // matches the adapter's current state even before the list lays out again.
        return ((TextView) menu.getAdapter().getView(entry(menu, LeftMenuItem.LOGIN), null, menu)
                .findViewById(R.id.row_title)).getText().toString();
    }

    /** An account registered earlier by email, with a provider; then logged out. */
    private static void registerAccount() {
        // The account is built on an anonymous user: its details are saved, it is registered with
        // EMAIL and PASSWORD, and then it is logged out so the tests below start logged out.
        Answer.<String>ok(a -> facade().loginAnonymous(a, a));
        UserInfoData data = new UserInfoData();
        data.providerId = "2";
        data.zip = "M1 1AE";
        Answer.<String>ok(a -> facade().user.saveOnServer(data, a, a));
        Answer.<String>ok(a -> facade().registerUsingEmail(EMAIL, PASSWORD, a, a));
        facade().logout();
    }

    /** Login entry → MemberFragment → its button's page. */
    private static Fragment open(MainActivity main, int button) {
        menu(main, LeftMenuItem.LOGIN);
        // Page changes are asynchronous, so this waits for both the fragment and its view; the
        // click on the next line would fail on a null view.
        until(() -> page(main) instanceof MemberFragment && page(main).getView() != null);
        page(main).getView().findViewById(button).performClick();
        // Waits for the next page to replace MemberFragment and have a view, so the caller gets
        // the form and not the member page.
        until(() -> !(page(main) instanceof MemberFragment) && page(main).getView() != null);
        return page(main);
    }

    /** Fills the form's fields in order and taps the button; the dialog's message, or null once What's on opens. */
    private static String submit(Fragment form, int button, String... values) {
        send(form, button, values);
        // Success opens What's on and shows no dialog; because send reset the shadow, a null
        // dialog here can only mean that outcome.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null || page(form.getActivity()) instanceof WhatsOnFragment);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Example: a refused login returns the dialog's text, while a successful one returns null.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Values go by position into email, password and repeat field. Login passes two values and
     * register passes three, and a fourth would overrun the array.
     */
    private static void send(Fragment form, int button, String... values) {
        int[] fields = {R.id.email_field, R.id.password_field, R.id.password_repeat_field};
        for (int i = 0; i < values.length; i++) ((EditText) form.getView().findViewById(fields[i])).setText(values[i]);
        // Without this reset, a dialog from an earlier submit would end the wait in submit at
        // once.
        ShadowAlertDialog.reset();
        form.getView().findViewById(button).performClick();
    }

    /** Sends the form and goes back before the answer: no dialog; returns the member page's button's new page. */
    private static Fragment leaveWhilePending(Fragment form, int button, int memberButton, String... values) {
        // Read before leaving, because the form loses its activity once back is pressed.
        MainActivity main = (MainActivity) form.getActivity();
        send(form, button, values);
        // Leaves the form while its request is still pending.
        main.onBackPressed();
        // Gives the pending answer two seconds to arrive, so the null check below proves that the
        // left page shows no dialog.
        Host.run(Duration.ofSeconds(2));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Back returned to the member page; its button opens a new form, which is returned because
        // the old one is gone.
        page(main).getView().findViewById(memberButton).performClick();
        until(() -> !(page(main) instanceof MemberFragment) && page(main).getView() != null);
        return page(main);
    }

    /** Job 9: email login from the Login entry: field checks, 401 and no server answer with their dialogs; success shows What's on and Logout. */
    @Test
    public void emailLogin() throws IOException {
        registerAccount();
        MainActivity main = AppFlow.firstRun(0, "SW1A 1AA");
        // Before any login, the entry reads Login.
        assertEquals(main.getString(R.string.login), loginLabel(main));
        Fragment login = open(main, R.id.member_login_btn);
        int button = R.id.login_email_btn;

        // The field checks come first: an empty password, an email with no domain, then a short
        // password, each refused with its own dialog.
        assertEquals(main.getString(R.string.login_empty_fields), submit(login, button, EMAIL, ""));
        assertEquals(main.getString(R.string.login_email_not_valid), submit(login, button, "viewer@", PASSWORD));
        assertEquals(main.getString(R.string.login_password_too_short), submit(login, button, EMAIL, "ab"));
        // Well-formed but wrong credentials reach the server and are refused there.
        assertEquals(main.getString(R.string.login_not_found), submit(login, button, EMAIL, "wrong"));
        // Reassigned because leaving destroys the old form's view.
        login = leaveWhilePending(login, button, R.id.member_login_btn, EMAIL, "wrong");
        String api = System.getProperty(ApiFacade.API_URL_PROPERTY);
        // Port 0 binds a free port, and closing it leaves nothing listening there, so the next
        // request gets no server answer.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(ApiFacade.API_URL_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort());
        }
        try {
            assertEquals(main.getString(R.string.dialog_connection_error_message), submit(login, button, EMAIL, PASSWORD));
        } finally {
            // Restored in finally so that the success step below, and later tests, reach the real
            // API again.
            System.setProperty(ApiFacade.API_URL_PROPERTY, api);
        }
        // The same credentials now succeed, and What's on opens.
        assertNull(submit(login, button, EMAIL, PASSWORD));
        assertEquals(UserType.REGISTERED, facade().getUser().getType());
        assertEquals(EMAIL, facade().getUser().getEmail());
        // The drawer label changes asynchronously after the login.
        until(() -> loginLabel(main).equals(main.getString(R.string.logout)));

        facade().logout();
        // Returns to an anonymous user so that the login below has something to change.
        Answer.<String>ok(a -> facade().loginAnonymous(a, a));
        // login is reassigned above, so the lambda needs this copy, which is effectively final.
        Fragment loggedIn = login;
        main.onBackPressed();
        // Back returns to the same form instance, whose view must exist again before send can fill
        // it.
        until(() -> page(main) == loggedIn && loggedIn.getView() != null);
        leaveWhilePending(loggedIn, button, R.id.member_login_btn, EMAIL, PASSWORD);
        // The login sent before leaving still completes, even though no dialog or page shows it.
        assertEquals(UserType.REGISTERED, facade().getUser().getType());
    }

    /** Job 9: register by email: differing passwords and a taken email (409) are refused; success shows What's on as registered. */
    @Test
    public void registerByEmail() {
        registerAccount();
        MainActivity main = AppFlow.firstRun(0, "SW1A 1AA");
        // registerAccount has already taken EMAIL, which the second check below relies on.
        Fragment register = open(main, R.id.member_register_btn);
        int button = R.id.register_email_btn;

        // The passwords "abc" and "abd" differ, so registration is refused before anything is
        // sent.
        assertEquals(main.getString(R.string.register_password_not_matching), submit(register, button, "new@example.uk", "abc", "abd"));
        // EMAIL is already registered, so the server refuses it.
        assertEquals(main.getString(R.string.register_already_registerd), submit(register, button, EMAIL, "abc", "abc"));
        register = leaveWhilePending(register, button, R.id.member_register_btn, EMAIL, "abc", "abc");
        // A new address with matching passwords succeeds and opens What's on.
        assertNull(submit(register, button, "new@example.uk", "abc", "abc"));
        assertEquals(UserType.REGISTERED, facade().getUser().getType());
        assertEquals("new@example.uk", facade().getUser().getEmail());
        until(() -> loginLabel(main).equals(main.getString(R.string.logout)));
    }

    /** Job 9: the Facebook button: a first login registers the Facebook user to the current user; after logout, a new anonymous user logs into that account. */
    @Test
    public void facebookLoginFallsBackToRegister() {
        MainActivity main = AppFlow.firstRun(0, "SW1A 1AA");
        // The anonymous user's id, which a Facebook registration keeps and a later Facebook login
        // restores.
        String userId = facade().getUser().getUserId();
        List<String> events = new ArrayList<>();
        // LocalBroadcastManager.getInstance works on the application context, so this receiver
        // also hears broadcasts sent while the second activity is in front.
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getStringExtra(ApiUserFacade.USER_INTENT_KEY_GENERAL));
            }
        }, new IntentFilter(ApiUserFacade.USER_INTENT_BROADCAST));
        open(main, R.id.member_login_btn).getView().findViewById(R.id.authButton).performClick();
        // Both must hold: the page change and the FACEBOOK_REGISTER broadcast.
        until(() -> page(main) instanceof WhatsOnFragment && events.contains("FACEBOOK_REGISTER"));
        assertEquals(UserType.REGISTERED, facade().getUser().getType());
        // Registration upgrades the current user in place, keeping its id.
        assertEquals(userId, facade().getUser().getUserId());

        // For a registered user the Login entry logs out, as the last test shows; the wizard then
        // runs again and gives a new activity.
        menu(main, LeftMenuItem.LOGIN);
        MainActivity again = AppFlow.throughWizard(0, "SW1A 1AA");
        // The new anonymous user has a different id.
        assertNotEquals(userId, facade().getUser().getUserId());
        open(again, R.id.member_login_btn).getView().findViewById(R.id.authButton).performClick();
        until(() -> page(again) instanceof WhatsOnFragment && events.contains("FACEBOOK_LOGIN"));
        // The Facebook login brings back the first user's id instead of keeping the new one.
        assertEquals(userId, facade().getUser().getUserId());
        assertEquals(UserType.REGISTERED, facade().getUser().getType());
    }

    /** Job 9: Logout, the menu entry of a registered user, goes back to the launcher, which starts a new anonymous user. */
    @Test
    public void logoutReturnsToLauncherAsAnonymous() {
        MainActivity main = AppFlow.firstRun(0, "SW1A 1AA");
        // Registers the user that firstRun created, in place.
        Answer.<String>ok(a -> facade().registerUsingEmail(EMAIL, PASSWORD, a, a));
        String registered = facade().getUser().getUserId();
        until(() -> loginLabel(main).equals(main.getString(R.string.logout)));

        menu(main, LeftMenuItem.LOGIN);
        // Logging out moves the app to the launcher and back to an anonymous user; both happen
        // asynchronously.
        until(() -> Host.top() instanceof LaunchActivity && facade().getUser().getType() == UserType.ANONYMOUS);
        // The new anonymous user gets a new id and does not reuse the registered one.
        assertNotEquals(registered, facade().getUser().getUserId());
    }
}
