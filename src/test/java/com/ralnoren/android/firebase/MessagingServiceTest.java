/*
 * Tests the Firebase messaging service by starting it under Robolectric with intents for its two
 * actions, then reading the posted notifications from the shadow notification manager and the
 * device tokens from the API server. deliver builds each intent from key/value string pairs and
 * runs a new service instance once. serverDevices copies the logged-in user's device map from the
 * server by reflection, under the server's monitor. Notifications are looked up by the hash of the
 * programme id, which the first test relies on.
 */
package com.ralnoren.android.firebase;

import static com.ralnoren.android.AppFlow.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ralnoren.android.AppFlow;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.host.Host;
import com.ralnoren.android.ui.LaunchActivity;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.util.ApplicationProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    /**
     * The actions for an incoming message and for a renewed token. deliver uses them as the intent
     * action.
     */
    private static final String MESSAGE = "com.google.firebase.MESSAGING_EVENT", NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shadow keeps every posted notification so tests can count and fetch them.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

    /** Job 14: a followed-series push shows a notification opening its programme, unless it comes over 30 minutes after the start. */
    @Test
    public void followedSeriesPushShowsNotificationUnlessLate() {
        // p_start is sent as a string of epoch seconds.
        long now = System.currentTimeMillis() / 1000;
        // 600 s after now, upcoming, so it is shown.
        deliver(MESSAGE, "p_id", "soon", "p_start", "" + (now + 600), "title", "Harbour Lights", "channel", "One TV");
        // 29 minutes ago, inside the 30-minute limit, so it is shown.
        deliver(MESSAGE, "p_id", "recent", "p_start", "" + (now - 29 * 60), "title", "Quiz Royale", "channel", "Two");
        // 31 minutes ago, past the limit, so it is dropped and the count stays at 2.
        deliver(MESSAGE, "p_id", "late", "p_start", "" + (now - 31 * 60), "title", "Old", "channel", "Two");

        assertEquals(2, notifications.size());
        // Notification ids are the programme id's hashCode.
        assertNull(notifications.getNotification("late".hashCode()));
        Notification n = notifications.getNotification("soon".hashCode());
        assertEquals("Harbour Lights", n.extras.getString(Notification.EXTRA_TITLE));
        // The text is built from the channel extra.
        assertEquals("A series you follow starts soon on One TV", n.extras.getString(Notification.EXTRA_TEXT));
        // Reads the intent stored in the PendingIntent that a tap would fire.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LaunchActivity.class.getName(), tap.getComponent().getClassName());
        ProgramModel program = (ProgramModel) tap.getSerializableExtra(MainActivity.INTENT_PROGRAM_DATA);
        assertEquals("soon", program.programId);
        // Seconds become milliseconds: a start of 1,000,600 s gives 1,000,600,000 ms.
        assertEquals((now + 600) * 1000, program.programStart);
    }

    /** Job 14: a push of unknown content shows the plain notification, which opens the app without a programme. */
    @Test
    public void unknownPushShowsPlainNotification() {
        // No p_id, p_start or title, so it is not read as a programme push.
        deliver(MESSAGE, "text", "Hello");

        assertEquals(1, notifications.size());
        Notification n = notifications.getAllNotifications().get(0);
        // Empty title and no text at all.
        assertEquals("", n.extras.getString(Notification.EXTRA_TITLE));
        assertNull(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LaunchActivity.class.getName(), tap.getComponent().getClassName());
        assertFalse(tap.hasExtra(MainActivity.INTENT_PROGRAM_DATA));
    }

    /** Job 14: the main screen's resume sends the Firebase token; a new token is saved and sent for the same device. */
    @Test
    public void tokenIsSentOnResumeAndWhenRenewed() throws Exception {
        // First run registers the device. The token arrives asynchronously, so wait for the token
        // and a positive device id together.
        AppFlow.firstRun(0, "SW1A 1AA");
        Task<String> token = FirebaseMessaging.getInstance().getToken();
        until(() -> token.isComplete() && ApiUserFacade.getInstance().getUser().getCurrentDeviceId() > 0);
        int device = ApiUserFacade.getInstance().getUser().getCurrentDeviceId();
        // The server's record for this device and the local store both hold the current token.
        assertEquals(token.getResult(), serverDevices().get(device));
        assertEquals(token.getResult(), ApplicationProperties.getGcmToken(context));

        deliver(NEW_TOKEN, "token", "renewed");

        // Checked right after deliver, so the local save happens during the service call.
        assertEquals("renewed", ApplicationProperties.getGcmToken(context));
        // The server update comes later, hence the wait.
        until(() -> "renewed".equals(serverDevices().get(device)));
        // Still one device: the renewed token replaced this device's token instead of adding a
        // device.
        assertEquals(1, serverDevices().size());
    }

    /** Starts the service with the intent the Firebase stand-in delivers, string extras given as key, value. */
    private static void deliver(String action, String... extras) {
        Intent intent = new Intent(action);
        // extras must have an even length. An odd count makes extras[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        // A new service per delivery: create, then one onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(MessagingService.class, intent).create().startCommand(0, 1);
    }

    /** The devices the API stand-in keeps for the app's user (device id to token). */
    @SuppressWarnings("unchecked")
    private static Map<Integer, String> serverDevices() {
        try {
            synchronized (Host.server()) {
                Field tokens = Host.server().getClass().getDeclaredField("tokens");
                tokens.setAccessible(true);
                // Accounts are keyed by the user's API token.
                Object account = ((Map<String, ?>) tokens.get(Host.server())).get(ApiUserFacade.getInstance().getUser().getToken());
                Field devices = account.getClass().getDeclaredField("devices");
                devices.setAccessible(true);
                // Returns a copy, so later server changes and reads outside the lock do not touch
                // the server's own map.
                return new HashMap<>((Map<Integer, String>) devices.get(account));
            }
        } catch (ReflectiveOperationException e) {
            // Reflection failures become unchecked, so callers inside until lambdas need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }
}
