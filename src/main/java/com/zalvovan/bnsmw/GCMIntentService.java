/*
 * Turns an incoming push message into a logged receipt and a status-bar notification.
 * onMessageReceived derives a push type from the popup and image fields and segment ids from the
 * segmentInfo JSON, reports them through ZalvovanLog.receivePush, then hands the bundle to
 * sendNotification. That method decodes the title and alert, packs url, pushId, segment ids,
 * roomTag and contentType as extras on an intent for BSMainActivity, and posts one notification
 * under a fixed id.
 */
package com.zalvovan.bnsmw;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.util.Utils;

import java.net.URLDecoder;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GcmListenerService {
    private static final String NOTIFICATION_CHANNEL_ID = "default";

    @Override
    public void onMessageReceived(String from, Bundle data) {
    	ActivityManager.getInstance().setApplicationContext(getApplicationContext());
        Log.d("GCMIntentService", "Push received");
        if( data == null ) {
			com.zalvovan.Log.e("GCMIntentService", "Can not showing notification. extras is null");
			stopSelf();
			return;
		}
		String pushId = data.getString("pushId");
		String pushImageFilePath = data.getString("pushImageFilePath");
		String popupType = data.getString("popupType");
		String pushPopupImageFilePath = data.getString("pushPopupImageFilePath");
		// The popup type picks the branch and an image path picks the value within it. A popup
		// type other than empty or "none" gives 1 without a popup image path and 2 with one;
		// otherwise the result is 3 or 4 by the notification image path. For example, popupType
		// "none" with pushImageFilePath "a.png" gives 4.
		int pushType = 0;
		if(TextUtils.isEmpty(popupType) || popupType.equals("none")) {
			if(TextUtils.isEmpty(pushImageFilePath)) {
				/**
				 * 푸시 알림에 일러스트 없는 기본 푸시
				 */
				pushType = 3;
			} else {
				/**
				 * 푸시알림에 일러스트 있는 푸시
				 */
				pushType = 4;
			}
		} else {
			if(TextUtils.isEmpty(pushPopupImageFilePath)) {
				pushType = 1;
			} else {
				pushType = 2;
			}
		}

		// Ids stay -1 when segmentInfo is absent, is not valid JSON, or lacks a key. optInt and
		// optLong fall back to the given default, and a parse failure is only printed.
		int csId = -1;
		long hId = -1;
		long sId = -1;
		String segmentInfo = data.getString( "segmentInfo" );
		if( !TextUtils.isEmpty( segmentInfo ) ) {
			try {
				JSONObject segmentInfoJsonObj = new JSONObject( segmentInfo );
				csId = segmentInfoJsonObj.optInt("csId", -1);
				hId = segmentInfoJsonObj.optLong("hId", -1L);
				sId = segmentInfoJsonObj.optLong("sId", -1L);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		ZalvovanLog.receivePush( pushId, pushType, csId, hId, sId );

    	sendNotification( data );
    }

    private void sendNotification(Bundle data) {
		String message = data.getString( "alert" );
		// An empty alert stops the service here, after receipt was already reported in
		// onMessageReceived, so a logged push may show no notification.
		if( TextUtils.isEmpty( message ) ) {
			com.zalvovan.Log.e("GCMIntentService", "alert is null or empty");
			stopSelf();
			return;
		}
		String title = data.getString( "title" );
		if( TextUtils.isEmpty( title ) ) {
			title = Utils.getApplicationName(getApplicationContext());
		}

		printPushLog(data);

			// Both strings are URL-decoded before Html.fromHtml below, so percent escapes and '+'
			// become characters first and any markup they produce is then rendered.
			title = decodeString( title );
			message = decodeString( message );
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);

			Intent pushActivityIntent = new Intent(this, BSMainActivity.class);

			String url = data.getString( "url" );
			if( !TextUtils.isEmpty( url ) ) {
				pushActivityIntent.putExtra( "url", url );
			}

			String pushId = data.getString( "pushId" );
			if( !TextUtils.isEmpty( pushId ) ) {
				pushActivityIntent.putExtra( "pushId", pushId );
			}

			String segmentInfo = data.getString( "segmentInfo" );
			if( !TextUtils.isEmpty( segmentInfo ) ) {
				try {
					JSONObject segmentInfoJsonObj = new JSONObject( segmentInfo );
					int csId = segmentInfoJsonObj.optInt("csId", -1);
					long hId = segmentInfoJsonObj.optLong("hId", -1L);
					long sId = segmentInfoJsonObj.optLong("sId", -1L);
					if( !TextUtils.isEmpty( pushId ) ) {
						pushActivityIntent.putExtra( "pushId", pushId );
					}
					pushActivityIntent.putExtra( "csId", csId );
					pushActivityIntent.putExtra( "hId", hId );
					pushActivityIntent.putExtra( "sId", sId );
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			String roomTag = data.getString( "roomTag" );
			com.zalvovan.Log.d("GCMIntentService", "roomTag : " + roomTag);
			if( !TextUtils.isEmpty( roomTag ) ) {
				pushActivityIntent.putExtra( "roomTag", roomTag );
			}

			String contentType = data.getString("contentType");
			com.zalvovan.Log.d("GCMIntentService", "contentType : " + contentType);
			if (!TextUtils.isEmpty(contentType)) {
				pushActivityIntent.putExtra("contentType", contentType);
			} else {
				// contentType is always set, as the string "-1" when the payload has none.
				pushActivityIntent.putExtra("contentType", "-1");
			}

			// SINGLE_TOP lets an instance of BSMainActivity already on top receive the intent
			// instead of a new copy being stacked; NEW_TASK lets it start from outside any
			// activity.
			pushActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			final int PUSH_ACTIVITY_REQUEST_CODE = 0;
			// With a fixed request code and FLAG_CANCEL_CURRENT, each push cancels the earlier
			// PendingIntent, so only the latest push's extras reach the activity.
			PendingIntent contentIntent = PendingIntent.getActivity(this.getApplicationContext(), PUSH_ACTIVITY_REQUEST_CODE, pushActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			// A result of 0 for push_icon falls back to the app icon resource id.
			int drawableId = Utils.getDrawableId(this.getApplicationContext(), "push_icon");
			if (drawableId == 0) {
				drawableId = Utils.getIconResourceID(this.getApplicationContext());
			}

			// From Android O on, a notification without a channel is dropped: it goes to the SDK's push channel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				mNotificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH));
			}
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.getApplicationContext(), NOTIFICATION_CHANNEL_ID);
			mBuilder.setSmallIcon(drawableId)
			.setContentTitle(Html.fromHtml(title))
			.setContentText(Html.fromHtml(message))
			.setContentIntent(contentIntent)
			.setPriority(Notification.PRIORITY_MAX)
			.setDefaults(Notification.DEFAULT_VIBRATE|Notification.DEFAULT_LIGHTS)
			.setAutoCancel(true)
			.setStyle(new NotificationCompat.BigTextStyle()
			.bigText(Html.fromHtml(message))
			.setBigContentTitle(Html.fromHtml(title)));

			// A fixed id makes each new push replace the notification currently shown rather than
			// add another.
			final int NOTIFICATION_ID = 0;
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	/**
	 * Returns the input unchanged when decoding throws, e.g. on a malformed percent escape; a null
	 * input comes back as null.
	 */
	private String decodeString( String string ) {
		String ret = string;
		try {
			ret = URLDecoder.decode( string, "UTF-8" );
		} catch(Exception e) {}
		return ret;
	}

	/**
	 * Logs the bundle's toString followed by one "key : value" line per entry.
	 */
	private void printPushLog(Bundle extras){
		StringBuffer sb = new StringBuffer();
		sb.append("Push data : ");
		sb.append(extras.toString());
		Set<String> ketSet = extras.keySet();
		for(String key:ketSet){
			sb.append("\n");
			sb.append(key);
			sb.append(" : ");
			sb.append(extras.get(key));
		}
		com.zalvovan.Log.d("ZalvovanS.Push", sb.toString());
	}
}
