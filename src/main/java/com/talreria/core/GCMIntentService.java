/*
 * Receives push messages through the GCM base service and turns each one into a saved notification
 * record and a status-bar notification. Each lifecycle callback (registration, unregistration,
 * message, deleted messages, errors) shows a status string through CommonUtilities.displayMessage,
 * and onMessage also passes the intent to generateNotification. That method reads the alert and
 * dfmp extras and takes a content id from the dfmp path. It drops repeats of the same id within a
 * day, using a time stored in AppSharedPreferences. It then saves a model Notification and posts a
 * notification whose tap opens SplashScreenActivity with the id, or ListViewActivity when no id
 * was found.
 */
package com.talreria.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gcm.GCMBaseIntentService;
import com.talreria.core.tools.AppSharedPreferences;

import java.util.Date;
import java.util.Random;

public class GCMIntentService extends GCMBaseIntentService
{

   private static final String TAG = "GCMIntentService";

   /**
    * Holds the id of the most recently posted notification; each push overwrites it with a fresh
    * random value.
    */
   static int id = -1;

   /**
    * Shared generator for notification ids; the constructor replaces it, so each new service
    * instance starts a newly seeded generator.
    */
   public static Random random = new Random();
   
   private static int onReceiveCounter = 0;
   
   /**
    * One day, 86,400,000 ms.
    */
   private static long oneDayTimeMilliSecs = DateUtils.DAY_IN_MILLIS;
   
   /**
    * Set in onRegistered to the id delivered by the registration callback; stays null until then.
    */
   public static String regId = null;
   
   /**
    * Extra key marking the launch intent as coming from a push; generateNotification sets it to
    * true only when the dfmp path was parsed.
    */
   public static String FROM_PUSH = "fromPush";

   public GCMIntentService()
   {
      super("YOUR_GCM_SENDER_ID");
      random = new Random();
   }

   @Override
   protected void onRegistered(Context context, String regId)
   {
      CommonUtilities.displayMessage(context, getString(R.string.gcm_registered));
      Log.i(TAG, "Push Registration regId=" + regId);
      this.regId = regId;
   }

   @Override
   protected void onUnregistered(Context context, String regId)
   {
      CommonUtilities.displayMessage(context, getString(R.string.gcm_unregistered));
   }

   @Override
   protected void onMessage(Context context, Intent intent)
   {
      // The status text comes from a string resource, not from the push payload; the payload
      // itself is read in generateNotification.
      String message = getString(R.string.gcm_message);
      CommonUtilities.displayMessage(context, message);
      Log.i(TAG, "Got Message message=" + message);
      generateNotification(context, intent);
   }

   @Override
   protected void onDeletedMessages(Context context, int total)
   {
      CommonUtilities.displayMessage(context, getString(R.string.gcm_deleted, total));
   }

   @Override
   public void onError(Context context, String errorId)
   {
      CommonUtilities.displayMessage(context, getString(R.string.gcm_error, errorId));
   }

   @Override
   protected boolean onRecoverableError(Context context, String errorId)
   {
      CommonUtilities.displayMessage(context, getString(R.string.gcm_recoverable_error, errorId));
      // Whether to retry is left to the base class.
      return super.onRecoverableError(context, errorId);
   }

   /**
    * Builds and posts the notification for one push intent. The intent must carry extras; an
    * absent or empty alert ends the method before anything is stored or shown.
    */
   private static void generateNotification(Context context, Intent intent)
   {     
      Bundle extras = intent.getExtras();            

      String message = "";
      String dfmpUrl = "";      
      boolean canParse = true;     
      boolean isCategory = true;
      boolean isContentList = false;
      boolean isMapList = false;
      
      if(extras.getString("alert") != null)
         message = extras.getString("alert");
      if(extras.getString("dfmp") != null)
         dfmpUrl = extras.getString("dfmp");

      // With nothing to display, no record is saved and the stored time for the id is not touched.
      if(message.equals(""))
         return;
            
      Log.i(TAG, "Got Message alert=" + message);
      Log.i(TAG, "Got Message url=" + dfmpUrl);            
      
      int icon = R.drawable.icon;
      long when = System.currentTimeMillis();
      NotificationManager notificationManager =
            (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
      Notification notification =
            new Notification(icon, message, when);

      String title = context.getString(R.string.app_name);

      // Default tap target, kept when the dfmp value matched none of the path patterns.
      Intent notificationIntent = new Intent(context, ListViewActivity.class);
      String contentId = "";
            
      if(dfmpUrl.contains("ContentList"))
      {
         int index = dfmpUrl.indexOf("ContentList/");
         contentId = dfmpUrl.substring(index + 12);                
         isContentList = true;
      }
      else if(dfmpUrl.contains("ContentGroup"))
      {
         int index = dfmpUrl.indexOf("ContentGroup/");
         contentId = dfmpUrl.substring(index + 13);                
         isContentList = true;
      }
      else if(dfmpUrl.contains("Content/"))
      {
         int index = dfmpUrl.indexOf("Content/");
         contentId = dfmpUrl.substring(index + 8);
         isCategory = false;
         isContentList = false;
      }
      else if(dfmpUrl.contains("Dial/"))
      {
         int index = dfmpUrl.indexOf("Dial/");
         isCategory = false;
         isContentList = false;
         contentId = dfmpUrl.substring(index + 5);
      }
      else if(dfmpUrl.contains("Map/"))
      {
         int index = dfmpUrl.indexOf("Map/");
         isCategory = false;
         isContentList = false;
         contentId = dfmpUrl.substring(index + 4);
      }else if(dfmpUrl.contains("MapList/"))
      {
         int index = dfmpUrl.indexOf("MapList/");
         isCategory = false;
         isContentList = false;
         // Only this branch sets isMapList, which is passed on as its own extra.
         isMapList = true;
         contentId = dfmpUrl.substring(index + 8);
      }
      else if (dfmpUrl.contains("Item/"))
      {
         int index = dfmpUrl.indexOf("Item/");
         isContentList = true;
         contentId = dfmpUrl.substring(index + 5);
      } 
      else
         canParse = false;            
      
      com.talreria.core.model.Notification notificationModel = new com.talreria.core.model.Notification();
    
     // Pushes for the same id are dropped for one day. If the last one was at T, a push at T +
     // 3,600,000 is dropped and one at T + 86,400,001 is shown. A stored time of 0 means the id
     // was never seen. A push whose dfmp matched no pattern has no id and is never dropped.
     long oldTime = AppSharedPreferences.Macroview.getContentIdTime(contentId);
            
     long currentTime = System.currentTimeMillis();   
     
     if(canParse && oldTime != 0 && (currentTime - oldTime) <= oneDayTimeMilliSecs)   
         return;     
    
     // The stored time is refreshed for every push that gets this far, including unparsed ones
     // whose id is empty.
     AppSharedPreferences.Macroview.updateContentIdTime(contentId);
     
      notificationModel.setId(contentId);
      // Title and timestamp both hold the default string form of the current date.
      notificationModel.setTitle("" + new Date());
      notificationModel.setTimestamp("" + new Date());
      notificationModel.setSummary(message);
      notificationModel.setRead(false);
      Log.i(TAG, "isContentList = " + isContentList);
      notificationModel.setContentList(isContentList);
      
      // The record is saved before the notification is posted, so it exists even if the user never
      // taps the notification.
      com.talreria.core.resources.NotificationManager.getInstance().saveNotification(notificationModel);
                        
      // Sends the tap to SplashScreenActivity and carries the id twice, as entryId and
      // category_push, plus the isContent and isMapList flags that tell it what kind of target to
      // open.
      if(canParse)
      {         
         notificationIntent.putExtra("entryId", contentId);  
         notificationIntent.putExtra("category_push", contentId);
         notificationIntent.putExtra("isContent", !isCategory );
         notificationIntent.putExtra("isMapList", isMapList );
         notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         notificationIntent.putExtra(FROM_PUSH, true);
         notificationIntent.setClass(context, SplashScreenActivity.class);
      }

      /*
       * Creates an ID that the notification can be identified by.
       */
      GCMIntentService.id = random.nextInt();
      
      // A PendingIntent keeps a copy of the intent, so its flags are set before it is made.
      notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
      		                          Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // A fresh random request code keeps each push's PendingIntent separate; with
      // FLAG_UPDATE_CURRENT, a matching earlier one would otherwise have its extras replaced by
      // this push's.
      PendingIntent contentIntent =
            PendingIntent.getActivity(context, new Random().nextInt(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);                     
      
      Notification.Builder builder = new Notification.Builder(context)
      .setSmallIcon(icon)
      .setContentTitle(title)
      .setContentText(message)
      .setContentIntent(contentIntent);
      // The builder's default layout is then replaced by the three-line RemoteViews layout, which
      // shows the app name and the alert text.
      notification = builder.getNotification();
      
      RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.notification_three_lines);
      
      remoteView.setTextViewText(R.id.subject,context.getResources().getString(R.string.app_name));
      remoteView.setTextViewText(R.id.message,message);
      notification.contentView = remoteView;
      // Auto-cancel removes the notification once it is tapped.
      notification.flags |= Notification.FLAG_AUTO_CANCEL;
      
      // Posting under a random id makes each push its own entry instead of replacing the previous
      // one.
      notificationManager.notify(GCMIntentService.id, notification);      
      
   }
}
