package tortevan.es.hd;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import core.Core;
import core.GCMContainer;

import localdata.GCMMessage;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;

    private static final String TAG = "GcmIntentService";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Pushes are dropped while no user is signed in.
        if(Core.getInstance().getPreferences(this).getAuthToken() == null) {
            GcmBroadcastReceiver.completeWakefulIntent(intent);
            return;
        }

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that
             * GCM will be extended in the future with new message types, just
             * ignore any message types other than
			 * GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.
			 */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                // Only plain data messages are shown; send errors, deletions and unknown types are
                // ignored.
                sendNotification(extras);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(Bundle extras) {
        // Each extra arrives as a string. A missing key leaves 0, and a non-numeric value makes
        // parseInt throw out of the service.
        int action = 0;
        if(extras.getString("act") != null)
            action = Integer.parseInt(extras.getString("act"));

        int obj = 0;
        if(extras.getString("obj") != null)
            obj = Integer.parseInt(extras.getString("obj"));

        int subj = 0;
        if(extras.getString("subj") != null)
            subj = Integer.parseInt(extras.getString("subj"));

        String msg = "";
        if(extras.getString("msg") != null)
            msg = extras.getString("msg");

        // Events whose subject is the current user's own pid are discarded and never counted or
        // shown.
        if(subj == Core.getPid())
            return;

        // The message is queued first, so the like and comment counts read below already include
        // it.
        GCMContainer.getInstance().pushMessage(
                new GCMMessage(action, obj, subj, msg));

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new Notification();

        Intent notificationIntent = new Intent(this, StartScreen.class);

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        String strheader = getResources().getString(
                R.string.app_name) + " - ";
        String firstLine = getResources().getString(
                R.string.app_name);
        String strPart = "";

        String likesAddon = "";
        // Builds text such as "3 " plus the plural like string, with the singular string for
        // exactly one and nothing for none.
        switch(GCMContainer.getInstance().getLikesCnt()){
            case 0:
                break;
            case 1:
                likesAddon = "1 " + getResources().getString(R.string.notif_new_like);
                break;
            default:
                likesAddon = Integer.toString(GCMContainer.getInstance().getLikesCnt()) + " " + getResources().getString(R.string.notif_new_likes);
                break;
        }

        String cmntsAddon = "";
        switch(GCMContainer.getInstance().getCommentsCnt()){
            case 0:
                break;
            case 1:
                cmntsAddon = "1 " + getResources().getString(R.string.notif_new_cmnt);
                break;
            default:
                cmntsAddon = Integer.toString(GCMContainer.getInstance().getCommentsCnt()) + " " + getResources().getString(R.string.notif_new_cmnts);
                break;
        }

        if(likesAddon.length() > 0)
            strPart += likesAddon;

        // With both likes and comments, the text reads "likes & comments". With comments only, the
        // count becomes the title and the pushed text becomes the body.
        if(cmntsAddon.length() > 0){
            if(likesAddon.length() > 0){
                strPart += " & ";
                strPart += cmntsAddon;
            }
            else{
                firstLine = cmntsAddon;
                strPart = msg;
            }
        }

        notification = new NotificationCompat.Builder(this)
                .setContentIntent(contentIntent)
                .setContentTitle(firstLine)
                .setContentText(strPart)
                .setSmallIcon(R.drawable.bar_icon)
                .setTicker(strheader + strPart)
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .build();

        // The fixed id 786 makes each new notification replace the last one instead of stacking.
        // Actions other than likes and comments are queued but never shown.
        switch(action){
            case GCMContainer.ACT_LIKE:
                if(Core.getInstance().getPreferences(this).getShowLikes())
                    try{
                        notificationManager.notify(786, notification);
                    }catch(Exception ex){}
                break;
            case GCMContainer.ACT_COMMENT:
                if(Core.getInstance().getPreferences(this).getShowComments())
                    try{
                        notificationManager.notify(786, notification);
                    }catch(Exception ex){}
                break;
        }
        // Sent whether or not a notification was posted, so listeners can refresh from
        // GCMContainer.
        Intent callBackIntent = new Intent("tortevan.es.GCM");
        sendBroadcast(callBackIntent);
    }
}
