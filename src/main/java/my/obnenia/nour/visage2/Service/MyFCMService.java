/*
 * Turns incoming Firebase data messages into system notifications and keeps per-category counters
 * in the private "VisageApp" preferences. onMessageReceived takes body, title and type from the
 * data map and passes them to sendNotification. sendNotification raises the counter for that type
 * and picks the notification id and caption. It then posts the notification and broadcasts all
 * four counters locally under "unique_name". A chat message that arrives while Chat.active is set
 * skips the counter and the notification, and only its body is broadcast under "unique_chat".
 */
package my.obnenia.nour.visage2.Service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import my.obnenia.nour.visage2.Activity.Chat;
import my.obnenia.nour.visage2.Activity.Home;
import my.obnenia.nour.visage2.MainApp.MainApp;
import my.obnenia.nour.visage2.R;

public class MyFCMService extends FirebaseMessagingService {

    private SharedPreferences mSharedPreferences;
    private String filename = "VisageApp";
    private int notificationOffers,notificationServices,notificationBooking,notificationChat;
    /**
     * MyTitle and NotificationId are not reset between messages. A type outside 1 to 5 reuses the
     * previous message's caption and id, or null and 0 before any message.
     */
    private String MyTitle;
    private int NotificationId;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Only the data payload is read; "type" picks the branch in sendNotification, and a
        // message without one is shown with no counter.
        String body = remoteMessage.getData().get("body");
        String title = remoteMessage.getData().get("title");
        String type = remoteMessage.getData().get("type");

        sendNotification(body,title,type);
    }

    private void sendNotification(String body, String Title,String type){

        // The counters are reloaded on every message, so changes that other code writes to these
        // keys are picked up before incrementing. For example, a stored 2 becomes 3.
        mSharedPreferences = getSharedPreferences(filename,MODE_PRIVATE);
        notificationOffers = mSharedPreferences.getInt("NotificationOffers",0);
        notificationServices = mSharedPreferences.getInt("NotificationServices",0);
        notificationBooking = mSharedPreferences.getInt("NotificationBooking",0);
        notificationChat = mSharedPreferences.getInt("NotificationChat",0);

        // The type is compared as a string, and "1".equals stays false for a null type, so a
        // missing type falls through every branch.
        if ("1".equals(type)){
            notificationOffers = notificationOffers + 1;
            mSharedPreferences.edit().putInt("NotificationOffers",notificationOffers).commit();
            MyTitle = "New Offer";
            NotificationId = 1;
        }else if ("2".equals(type)){
            notificationServices = notificationServices + 1;
            mSharedPreferences.edit().putInt("NotificationServices",notificationServices).commit();
            NotificationId = 2;
            MyTitle = "New Service";
        }else if("3".equals(type)){
            NotificationId = 3;
            // While Chat is active, the message is passed to the open chat instead, and the chat
            // counter is left unchanged.
            if (!Chat.active) {
                notificationChat = notificationChat + 1;
                mSharedPreferences.edit().putInt("NotificationChat", notificationChat).commit();
                MyTitle = "New Message";
            } else {
                UpdateChat(MainApp.getAppContext(),body);
            }
        }else if ("4".equals(type)){
            // Types 4 and 5 share the booking counter but use different ids, so a confirmation and
            // a reminder can be on screen together.
            notificationBooking = notificationBooking + 1;
            mSharedPreferences.edit().putInt("NotificationBooking",notificationBooking).commit();
            NotificationId = 4;
            MyTitle = "Order Confirmation";
        }else if ("5".equals(type)){
            notificationBooking = notificationBooking + 1;
            mSharedPreferences.edit().putInt("NotificationBooking",notificationBooking).commit();
            NotificationId = 5;
            MyTitle = "Appointment Reminder";
        }

        // Chat messages raise a notification only when Chat is not active. Otherwise no
        // notification is shown and no counter broadcast is sent.
        if(NotificationId != 3 || (NotificationId == 3 && !Chat.active)){
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.gallery_logo)
                            .setContentTitle(Title)
                            .setContentText(body)
                            .setAutoCancel(true)
                            .setWhen(System.currentTimeMillis())
                            .setShowWhen(true)
                            .setContentInfo(MyTitle)
                            .setSound(defaultSoundUri);

            Intent pendingIntent = new Intent(MainApp.getAppContext(), Home.class);
            // One request code per notification id, so each shown notification keeps its own
            // one-shot intent.
            PendingIntent pi = PendingIntent.getActivity(MainApp.getAppContext(), NotificationId, pendingIntent,PendingIntent.FLAG_ONE_SHOT);
            mBuilder.setContentIntent(pi);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting again with the same id replaces that type's notification. After two offers,
            // one notification shows the latest text while the offers counter reads 2.
            mNotificationManager.notify(NotificationId, mBuilder.build());

            // All four counters are sent, including unchanged ones, so a receiver can overwrite
            // its whole display from one broadcast.
            updateMyActivity(MainApp.getAppContext(), notificationOffers, notificationServices, notificationBooking, notificationChat);
        }
    }

    /**
     * Sends only the message body to the open chat. The title and type are not passed on.
     */
    private void UpdateChat(Context context, String body){

        Intent intent = new Intent("unique_chat");
        // setPackage limits delivery of the intent to receivers inside this app's own package.
        intent.setPackage(context.getPackageName());
        intent.putExtra("NewMessage",body);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Static and package-visible, so other classes in this package can push counter values without
     * an instance of this service.
     */
    static void updateMyActivity(Context context,int Offers,int Services,int Booking,int Chat) {

        Intent intent = new Intent("unique_name");
        intent.setPackage(context.getPackageName());
        intent.putExtra("Offers",Offers);
        intent.putExtra("Services",Services);
        intent.putExtra("Booking",Booking);
        intent.putExtra("Chat",Chat);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
