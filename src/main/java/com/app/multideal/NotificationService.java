/*
 * Shows a deal as a custom system notification when a push message arrives and the app is not in
 * the foreground. onHandleIntent runs on the service's worker thread and copies the message extras
 * into a DealNotification. It hands that object to sendNotification, which formats the prices,
 * downloads both images, fills the layout and posts the notification. Tapping the notification
 * opens the deal details screen with its parent activities on the back stack. The wakeful intent
 * is completed at the end of every call, whichever path was taken.
 */
package com.app.multideal;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.RemoteViews;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class NotificationService extends IntentService {

	/**
	 * A fixed id, so each new deal notification replaces the one still shown.
	 */
	public static final int NOTIFICATION_ID = 1;

	NotificationCompat.Builder builder;

	private NotificationManager notification_manager;

	public NotificationService() 
	{
		super("NotificationService");
	}

	/**
	 * Extra keys expected in the push message's data bundle.
	 */
	private final String PRODUCT_ID = "product_id",
			PRODUCT_NAME = "product_name", 
			PROGRAM_IMAGE_URL = "program_image_url",
			PRODUCT_PRICE_OLD = "product_price_old", 
			PRODUCT_PRICE = "product_price",
			PRICE_DISCOUNT = "price_discount",
			PRODUCT_IMAGE_URL = "product_image_url",
			CATEGORY = "category";

	@SuppressWarnings("deprecation")
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// only notify when the app itself is not in the foreground
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    // With no task of this app running the list is empty, and the app is not in the foreground.
	    List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
	    // getRunningTasks(1) returns at most the top task, and the package of its top activity is
	    // compared below.
	    String foregroundTaskPackageName = runningTasks.isEmpty() ? "" : runningTasks.get(0).topActivity.getPackageName();
		
	    // The comparison is case-insensitive against a literal package name, so this string must
	    // match the application package.
	    if(!foregroundTaskPackageName .equalsIgnoreCase("com.app.multideal"))
	    {
		
			Bundle extras = intent.getExtras();
	
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
	
			String messageType = gcm.getMessageType(intent);
	
			try
			{
				// A null extras bundle throws here and is swallowed by the catch below, like any
				// other failure, including errors raised while building the notification.
				if (!extras.isEmpty())
					if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) 
					{
						// Each field is copied as the raw string sent; a missing key leaves that
						// field null.
						DealNotification notification_received = new DealNotification();
						notification_received.setProduct_id(extras.getString(PRODUCT_ID));
						notification_received.setProduct_name(extras.getString(PRODUCT_NAME));
						notification_received.setProgram_image_url(extras.getString(PROGRAM_IMAGE_URL));
						notification_received.setProduct_price_old(extras.getString(PRODUCT_PRICE_OLD));
						notification_received.setProduct_price(extras.getString(PRODUCT_PRICE));
						notification_received.setPrice_discount(extras.getString(PRICE_DISCOUNT));
						notification_received.setProduct_image_url(extras.getString(PRODUCT_IMAGE_URL));
						notification_received.setCategory(extras.getString(CATEGORY));
	
						sendNotification(notification_received);
					}
			}	
	
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		// Releases the wake lock taken by the broadcast receiver once the message is handled,
		// shown or not.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	@SuppressWarnings("deprecation")
	private void sendNotification(DealNotification notification_received) 
	{
		// The category, product id and name travel as extras for the details screen; the category
		// key comes from a string resource, and the other two keys are literals.
		Intent open_deal_details = new Intent(this,
				DealDetailsActivity.class);
		
		open_deal_details.putExtra(getString(R.string.start_category_key), notification_received.getCategory());
		open_deal_details.putExtra("product_id_key", notification_received.getProduct_id());
		open_deal_details.putExtra("deal_name_key", notification_received.getProduct_name());
		
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// Adds the parent activities declared for DealDetailsActivity, so Back from the details
		// screen leads into the app.
		stackBuilder.addParentStack(DealDetailsActivity.class);
		stackBuilder.addNextIntent(open_deal_details);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras, so a tap opens the latest deal.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// XML layout:
		RemoteViews remote_view = new RemoteViews(getPackageName(),
				R.layout.notification_layout);

		
		String deal_price, deal_price_old;
		// The currency symbol of the device locale, with a leading space, as in the deal list.
		String currency = " " + Currency.getInstance(Locale.getDefault()).getSymbol();
				
		// The same two-decimal formatting as the deal parser: 20 becomes "20" and 19.9 becomes
		// "19.90". A missing or non-numeric price throws, and no notification is posted.
		deal_price = String.format(Locale.getDefault(), "%.2f",
				Double.parseDouble(notification_received.getProduct_price()));
		if(deal_price.contains(","))
		{
			if(deal_price.substring(deal_price.lastIndexOf(",")).length() == 1)
				deal_price += "0";
			else
				deal_price = deal_price.replace(",00", "");
		}
		else if(deal_price.contains("."))
		{
			if(deal_price.substring(deal_price.lastIndexOf(".")).length() == 1)
				deal_price += "0";
			else
				deal_price = deal_price.replace(".00", "");
		}
		
		// The old price must be a number here too; there is no fallback for null or "0".
		deal_price_old = String.format(Locale.getDefault(), "%.2f",
				Double.parseDouble(notification_received.getProduct_price_old()));
		if(deal_price_old.contains(","))
		{
			if(deal_price_old.substring(deal_price_old.lastIndexOf(",")).length() == 1)
				deal_price_old += "0";
			else
				deal_price_old = deal_price_old.replace(",00", "");
		}
		else if(deal_price_old.contains("."))
		{
			if(deal_price_old.substring(deal_price_old.lastIndexOf(".")).length() == 1)
				deal_price_old += "0";
			else
				deal_price_old = deal_price_old.replace(".00", "");
		}
		
		remote_view.setTextViewText(R.id.multideal_title, getString(R.string.app_name));
		remote_view.setTextViewText(R.id.deal_title, notification_received.getProduct_name());
		remote_view.setTextViewText(R.id.product_price_old, deal_price_old + currency);
		remote_view.setTextViewText(R.id.product_price, deal_price + currency);
		// The discount is shown as received, with "-" and "%" around it, e.g. "30" as "-30%".
		remote_view.setTextViewText(R.id.price_discount, "-" + notification_received.getPrice_discount() + "%");
		
		
		Bitmap deal_image = null, program_image = null;
		try
		{
			// These downloads block the worker thread that onHandleIntent runs on. An IOException
			// on the first URL skips the second, and any image not loaded stays null.
			deal_image = BitmapFactory.decodeStream((InputStream) new URL(notification_received.getProduct_image_url()).getContent());
			program_image = BitmapFactory.decodeStream((InputStream) new URL(notification_received.getProgram_image_url()).getContent());
		}catch (IOException e) {
			e.printStackTrace();
		}
		remote_view.setImageViewBitmap(R.id.deal_image, deal_image);
		remote_view.setImageViewBitmap(R.id.program_image, program_image);

		// notification sound:
		Uri alarmSound = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


		// Auto-cancel dismisses the notification on tap. Only-alert-once stops the sound and
		// vibration from repeating when the same id is updated while still shown. The light blinks
		// white for 500 ms on and 2000 ms off, and the vibration pattern waits 1000 ms, then
		// vibrates for 1000 ms.
		Notification notification = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher).setAutoCancel(true)
				.setContentIntent(resultPendingIntent)
				.setContent(remote_view)
				.setOnlyAlertOnce(true).setSound(alarmSound)
				.setLights(Color.WHITE, 500, 2000)
				.setVibrate(new long[] { 1000, 1000 })
				.setContentTitle(getString(R.string.app_name))
				.build();
			
		
		// Display custom XML snippet:
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			notification.bigContentView = remote_view;

		notification_manager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notification_manager.notify(NOTIFICATION_ID, notification);
	}
}
