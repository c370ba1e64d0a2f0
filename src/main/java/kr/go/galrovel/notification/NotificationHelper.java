/*
 * Turns an incoming push payload into a system notification. onPushReceived looks at the EXT
 * field: an http address is fetched on a UrlFetchThread and the reply comes back through a
 * Handler, while any other value is passed on directly. Both paths end in dispatchNotification,
 * which splits the content on "|" and picks a plain or a picture notification. Each notification
 * is posted with tag "upns", uses the channel from notificationChannel, and on tap opens
 * PushMessageManager with the payload and the push identifiers as extras.
 */
package kr.go.galrovel.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;

import kr.go.galrovel.PushMessageManager;
import kr.go.galrovel.R;

import m.client.android.library.core.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHelper {

	private static void dispatchNotification(final Context context, final JSONObject obj, final String psId, final String encrypt, final String contents) {
		ArrayList<String> params = null;
		
		if(contents != null) {
			params = new ArrayList<String>(Arrays.asList(contents.split("\\|")));
		}
		
		if(params != null && params.size() > 0) {
			try {
				String msg = "params size: " + params.size() + " / " + params.get(0);
				String message = obj.getString( "MESSAGE" );
				// EXT in the payload is overwritten with the resolved contents, so for an http EXT
				// the JSON placed in the tap intent carries the fetched text instead of the
				// address.
				obj.remove( "EXT" );
				obj.put( "EXT", contents );
				
				// String[1] - defaultNotification
				// String[2] - bigPictureNotification
				if(params.get(0).equals("0") || params.get(0).equals("4")) {
					msg = "defaultNotification: " + contents;
					
					showDefaultNotification(context, obj, params.get(1), psId, contents, encrypt);
				} else {
					if(params.size() > 2) {
						msg = "showImageNotification: " + contents;
						showImageNotification(context, obj, message, params.get(2), psId, contents);
					} else {
						msg = "UNKNOUWN TYPE:: " + params.get(0);
						
						showDefaultNotification(context, obj, contents, psId, contents, encrypt);
					}
				}
			} catch (Exception e) {
				Logger.e(e);
				System.out.println("Exception occured.");
			}
		}
	}
	
	/**
	 * SEQNO must parse as an int. Otherwise the exception propagates to dispatchNotification,
	 * which logs it, and nothing is posted.
	 */
	private static void showDefaultNotification(Context context, JSONObject json, String contents, String psId, String ext, String encrypt) throws Exception {
		String message = json.getString("MESSAGE");
		String title = context.getString(R.string.app_name);
		int id = Integer.parseInt(json.getString("SEQNO"));
		int icon = R.drawable.icon;
		
		Intent notIntent = new Intent( context, PushMessageManager.class );
		notIntent.putExtra( "JSON", json.toString() );
		notIntent.putExtra( "PS_ID", psId );
		notIntent.putExtra( "EXT", ext );
		notIntent.putExtra( "ENCRYPT", encrypt );
		notIntent.putExtra( "PUSH_TYPE" , "UPNS" );
		notIntent.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY );

		PendingIntent contentIntent = null;
		if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ){
			// The SEQNO id is also the PendingIntent request code, so notifications with different
			// SEQNO values keep separate intents with their own extras.
			contentIntent = PendingIntent.getActivity( context, id, notIntent, PendingIntent.FLAG_IMMUTABLE );
		}else{
			contentIntent = PendingIntent.getActivity( context, id, notIntent, PendingIntent.FLAG_UPDATE_CURRENT );
		}

		String strNotTag = "upns";
		NotificationManager notificationManager = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );
		   
		// 알람 설정음 설정
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		   
		// Create a notification
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context.getApplicationContext(), notificationChannel(context));
		mBuilder.setAutoCancel( true );
		mBuilder.setContentIntent( contentIntent );
		mBuilder.setSmallIcon( icon );
		mBuilder.setContentTitle( title );
		mBuilder.setContentText( message );
		mBuilder.setTicker( title );
		mBuilder.setSound( alarmSound );
		mBuilder.setDefaults( 2 );

		// Posting with the same tag and id replaces the earlier notification, so a repeated SEQNO
		// updates the existing entry instead of adding a new one.
		notificationManager.notify( strNotTag, id, mBuilder.build() );
	}
 
	private static void showBigPictureNotification(Context context, JSONObject json, String title, String contents, int icon, Bitmap bmp, String psId, String ext) {
		Intent notIntent = new Intent( context, PushMessageManager.class );
		notIntent.putExtra( "JSON", json.toString() );
		notIntent.putExtra( "PS_ID", psId );
		notIntent.putExtra( "EXT", ext );
		notIntent.putExtra( "PUSH_TYPE" , "UPNS" );
		notIntent.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY );
		
		// If SEQNO is missing or not a number, the id stays 0 and the error is only logged. The
		// picture notification is still posted.
		int id = 0;
		try {
			id = Integer.parseInt( json.getString( "SEQNO" ) );
		} catch (NumberFormatException e) {Logger.e(e);
			System.out.println("Exception occured.");
		} catch (JSONException e) {Logger.e(e);
			System.out.println("Exception occured.");
		}

		PendingIntent contentIntent = null;
		if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ){
			contentIntent = PendingIntent.getActivity( context, id, notIntent, PendingIntent.FLAG_IMMUTABLE );
		}else{
			contentIntent = PendingIntent.getActivity( context, id, notIntent, PendingIntent.FLAG_UPDATE_CURRENT );
		}
		String strNotTag = "upns";
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder( context, notificationChannel(context) );
		mBuilder.setSmallIcon( icon );
		mBuilder.setTicker( title );
		mBuilder.setContentTitle( title );
		mBuilder.setContentText( contents );
		mBuilder.setAutoCancel( true );
		   
		NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
		style.setBigContentTitle(title );
		style.setSummaryText(contents);
		style.bigPicture( bmp );
		   
		mBuilder.setStyle( style );
		mBuilder.setContentIntent( contentIntent );
		mBuilder.setDefaults( 2 );
		
		  
		// sound
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mBuilder.setSound( alarmSound );
	    
		NotificationManager notificationManager = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );
		notificationManager.notify( strNotTag, id, mBuilder.build() );
	}
	
	/**
	 * From API 26 a notification needs a channel. This is the channel of the GCM notifications
	 * (PushNotificationHelper), created here when it does not exist yet.
	 */
	private static String notificationChannel(Context context) {
		String channelId = "defaultId";
		// This is called for every notification. On Android O and later, createNotificationChannel
		// with an existing id leaves that channel unchanged, so repeating the call is harmless.
		// Below O the id is returned without creating anything.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
			manager.createNotificationChannel(new NotificationChannel(channelId, "safety_Report", NotificationManager.IMPORTANCE_HIGH));
		}
		return channelId;
	}

	private static void showImageNotification(Context context, JSONObject obj, String contents, String imgUrl, String psId, String EXT) {
		
		String title = context.getString(R.string.app_name);
		 imgUrl = imgUrl.contains("https") ? imgUrl.replaceAll("\\\\", "/") : imgUrl;
		
		ImageLoaderConfiguration options = new ImageLoaderConfiguration.Builder( context ).build();
		ImageLoader loader = null;
		
		// The image loader singleton is initialised with a default configuration and loads
		// asynchronously. The notification is posted only from onLoadingComplete, so a failed load
		// shows nothing.
		loader.getInstance().init(options);
		loader.getInstance().loadImage(imgUrl, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap bp) {
				showBigPictureNotification(context, obj, title, contents, R.drawable.icon, bp, psId, EXT);
			}
		});
	}
	
	/**
	 * Must be called on a thread with a Looper, because the no-argument Handler binds to the
	 * calling thread's looper and the fetched reply is handled on that thread.
	 */
	public static void onPushReceived(final Context context, final JSONObject obj, final String psId, final String encrypt) throws Exception {
		String ext = "";
		if(obj.has( "EXT" )) {
			ext = obj.getString( "EXT" );
		}
		
		if(!TextUtils.isEmpty( ext ) && ext.startsWith( "http" )) {
			// Receives the content fetched from the EXT url
			Handler handler = new Handler() {
				@Override
				public void handleMessage( Message msg ) {
					// Only what value 0 carries fetched content. Messages with any other what
					// value are ignored, and no notification follows.
					if(msg.what == 0) {
						String url = (String) msg.obj;
						
						if(url != null) {
							url = url.replaceAll("\\\\", "/");
						}
						
						
						try {
							// URL decoding turns each "+" into a space and each %XX sequence into
							// its character, so a "|" sent as %7C still separates fields in
							// dispatchNotification.
							url = URLDecoder.decode( url, "UTF-8" );
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						
						dispatchNotification(context, obj, psId, encrypt, url);
					}
				}
			};
			
			Thread receiver = new UrlFetchThread( handler, ext );
			receiver.start();
		} else {
			// A non-http EXT, including an empty or absent one, is used directly as the content.
			// An empty string splits into one empty field, which takes the fallback default path.
			dispatchNotification(context, obj, psId, encrypt, ext);
		}
	}
}
