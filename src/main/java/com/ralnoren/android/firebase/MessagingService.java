/*
 * Receives Firebase Cloud Messaging events: a refreshed token is saved locally and registered with
 * the backend, and each data message is routed by its keys. Messages carrying both a programme id
 * and a start time go to handleProgramNotification, which drops programmes that began more than
 * thirty minutes earlier and otherwise shows a followed-series notification. Any other message is
 * logged as unrecognized and still shows a generic notification.
 */
package com.ralnoren.android.firebase;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralnoren.android.R;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.io.notifications.NotificationsHelper;
import com.ralnoren.android.util.ApplicationProperties;
import com.ralnoren.android.util.Logger;
import com.ralnoren.android.util.TimeHelper;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService {
	private final static String TAG = "gcm.CloudMessaging";
	/**
	 * Payload keys. Only p_id and p_start decide the message type, and the other keys read as null
	 * when absent.
	 */
	private final static String DATA_ID = "p_id";
	private final static String DATA_START_TIME = "p_start";
	private final static String DATA_TITLE = "title";
	private final static String DATA_MESSAGE = "message";
	private final static String DATA_CHANNEL_NAME = "channel";
	private final static String DATA_IMAGE_URL = "image_url";

	public MessagingService() {
		super();
	}

	@Override
	public void onNewToken(String token) {
		Logger.i("MessagingService :: Refreshing GCM token");
		Logger.i("MessagingService :: New token = " + token);
		ApplicationProperties.saveGcmToken(getApplicationContext(), null);
		ApplicationProperties.saveGcmToken(getApplicationContext(), token);
		ApiUserFacade.getInstance().user.addDevice(token, null, null);
	}

	/**
	 * Called when message is received.
	 *
	 * @param message Remote message that has been received.
	 */
	@Override
	public void onMessageReceived(RemoteMessage message) {

		Map data = message.getData();

		Logger.i("MessagingService :: Incoming message");

		// A message with just one of the two keys counts as unrecognized.
		if (data.containsKey(DATA_ID) && data.containsKey(DATA_START_TIME)) {
			try {
				handleProgramNotification(data);
			} catch (Exception ex) {
				// Failures, such as a missing or non-numeric start time, are logged here and no
				// notification is shown.
				Logger.e("MessagingService :: error onMessageReceived", ex);
			}
		} else {
			Logger.setData(data.toString());
			Logger.e("MessagingService :: Unrecognized message type", new RuntimeException("Unrecognized message type"));
			NotificationsHelper.displayNotification(getApplicationContext(), "123", "", System.currentTimeMillis(), "");
		}

	}

	/**
	 * Handles notification content regarding the followed program broadcasting.
	 *
	 * @param data Data containing the notification send from Google cloud service.
	 */
	private void handleProgramNotification(Map data) {
		Logger.i("MessagingService :: Detected notification for a followed series");

		String programId = (String) data.get(DATA_ID);
		String startTime = (String) data.get(DATA_START_TIME);
		String title = (String) data.get(DATA_TITLE);
		String message = (String) data.get(DATA_MESSAGE);
		String channel = (String) data.get(DATA_CHANNEL_NAME);
		String imgUrl = (String) data.get(DATA_IMAGE_URL);

		Logger.v("MessagingService :: programId = " + programId);
		Logger.v("MessagingService :: startTime = " + startTime);
		Logger.v("MessagingService :: title = " + title);
		Logger.v("MessagingService :: message = " + message);
		Logger.v("MessagingService :: channel = " + channel);
		Logger.v("MessagingService :: imageUrl = " + imgUrl);

		// p_start is in seconds, so it is scaled to milliseconds to compare with
		// System.currentTimeMillis.
		long startMillis = Long.parseLong(startTime) * 1000;
		long thirtyMinutesInMs = 30 * TimeHelper.MIN_IN_MS;

		// Example: a programme that started 31 minutes ago is skipped because its start plus 30
		// minutes is a minute in the past. One that started 29 minutes ago, or starts later, is
		// shown.
		if ((startMillis + thirtyMinutesInMs) < System.currentTimeMillis()) {
			Logger.e("MessagingService :: Message Arriving Late", new RuntimeException("GCM message skipped since it was for a program that started more than 30 min ago"));
			return;
		}

		// A missing channel key appends the text null after the localized prefix.
		String finalMessage = getString(R.string.notification_followed_message) +
				" " +
				channel;

		NotificationsHelper.displayFollowedSeriesNotification(getApplicationContext(), title, finalMessage, programId, startMillis);
	}

}
