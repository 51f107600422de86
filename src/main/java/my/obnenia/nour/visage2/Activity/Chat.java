package my.obnenia.nour.visage2.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.bassaer.chatmessageview.models.Message;
import com.github.bassaer.chatmessageview.models.User;
import com.github.bassaer.chatmessageview.views.ChatView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import my.obnenia.nour.visage2.MainApp.MainApp;
import my.obnenia.nour.visage2.MainApp.MyTimeFormatter;
import my.obnenia.nour.visage2.Network.RetryLimit;
import my.obnenia.nour.visage2.Network.VolleySingleton;
import my.obnenia.nour.visage2.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Chat screen for one thread. It loads the inbox, then that thread's messages, sends typed
 * messages and shows messages pushed in by broadcast while resumed.
 */
public class Chat extends BaseAppCompatActivity {

    // Chat Activity //

    /* define */
    private Context mContext;
    private String filename = "VisageApp";
    private SharedPreferences mSharedPreferences;
    private String User_Id,User_Name,Image_Url,mFormat, thread_id;
    private RequestQueue mVolleySingletonRequestQueue;
    private final RetryLimit mRetry = new RetryLimit();
    private boolean First_Time;
    private ChatView mChatView;
    private User me;

    private User you;
    private Bitmap myBitmap;

    /**
     * Set true in Variables() and onStart() and false in onStop(), so other code can tell whether
     * this screen is started.
     */
    public static boolean active = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        handleBackButton();
        getSupportActionBar().setTitle("");

        Variables();

        // Loading starts from the inbox because the thread id needed by ReciveMessage comes from
        // its response.
        GetInBox(User_Id);

    }



    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Fetches the thread's messages. Entries with Is_Mine go on the right via send(); the rest go
     * on the left via receive(). A Volley error sends the same request again, a few times at most
     * (RetryLimit).
     */
    private void ReciveMessage(final String user_id, final String thread_id) {

        StringRequest mStringRequestReseveMessage = new StringRequest(Request.Method.POST, MainApp.RecieveMessageUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {


                try {
                    JSONObject mJsonObject = new JSONObject(response);

                    if (mJsonObject.getBoolean("IsSuccess")) {
                        JSONArray all_user_messages = mJsonObject.getJSONArray("All_User_Messages");


                        // Messages are added in the order the server returns them.
                        for (int i = 0 ; i < all_user_messages.length(); i++){
                            JSONObject jsonObject = all_user_messages.getJSONObject(i);

                            String message_body = jsonObject.getString("Message_Body");
                            final String message_date = jsonObject.getString("Message_Date");
                            final boolean Is_Mine = jsonObject.getBoolean("Is_Mine");
                            Calendar sendTime = Calendar.getInstance();
                            try {
                                sendTime.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(message_date));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            if (Is_Mine) {
                                Message message = new Message.Builder()
                                        .setUser(me)
                                        .setSendTime(sendTime)
                                        .setSendTimeFormatter(new MyTimeFormatter())
                                        .setRightMessage(true)
                                        .setMessageText(message_body)
                                        .build();
                                mChatView.send(message);
                            } else {

                                Message message = new Message.Builder()
                                        .setUser(you)
                                        .setSendTime(sendTime)
                                        .setSendTimeFormatter(new MyTimeFormatter())
                                        .setRightMessage(false)
                                        .setMessageText(message_body)
                                        .build();
                                mChatView.receive(message);
                            }
                        }
                    }else {
                        // On a false IsSuccess, the server's ErrorMessage text is shown as is.
                        Toast.makeText(mContext, mJsonObject.getString("ErrorMessage"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Sent again after a growing delay, three times at most; then RetryLimit says
                // that the server could not be reached.
                mRetry.again(new Runnable() {
                    @Override
                    public void run() {
                        ReciveMessage(user_id,thread_id);
                    }
                });
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                params.put("User_ID", user_id);
                params.put("Thread_ID", thread_id);
                // mFormat is the shifted date string built in Variables().
                params.put("Message_Date", mFormat);

                return params;
            }
        };
        mVolleySingletonRequestQueue.add(mStringRequestReseveMessage);


    }

    /**
     * Looks up the user's thread. An empty inbox marks a first conversation with an empty thread
     * id and loads no messages. Otherwise the messages of the chosen thread are loaded, except on
     * the reload after a first message, which is on screen already. Errors send the same
     * request again a few times at most.
     */
    private void GetInBox(final String user_id) {
        StringRequest mStringRequestGetInBox = new StringRequest(Request.Method.POST, MainApp.GetInboxUrl, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject mJsonObject = new JSONObject(response);

                            if (mJsonObject.getBoolean("IsSuccess")) {
                                JSONArray all_user_inbox = mJsonObject.getJSONArray("All_User_Inbox");

                                if (all_user_inbox.length() == 0) {
                                    First_Time = true;
                                    thread_id = "";
                                } else {
                                    for (int i = 0; i < all_user_inbox.length(); i++) {
                                        JSONObject jsonObject = all_user_inbox.getJSONObject(i);

                                        // Each pass overwrites thread_id, so the last inbox
                                        // entry's thread is the one used.
                                        thread_id = jsonObject.getString("Thread_ID");

                                    }
                                    if (!First_Time) ReciveMessage(user_id,thread_id);
                                    First_Time = false;
                                }
                            }else {
                                Toast.makeText(mContext, mJsonObject.getString("ErrorMessage"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Sent again after a growing delay, three times at most; then RetryLimit says
                        // that the server could not be reached.
                        mRetry.again(new Runnable() {
                            @Override
                            public void run() {
                                GetInBox(user_id);
                            }
                        });
                    }
                }){
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();

                        params.put("User_ID", user_id);

                        return params;
                    }
                };
            mVolleySingletonRequestQueue.add(mStringRequestGetInBox);

    }


    /**
     * Must run after setContentView(), because it looks up the ChatView and wires the send button.
     */
    private void Variables() {

        active = true;

        mContext = this;


        // Set Format
        GregorianCalendar gc = new GregorianCalendar();
        // The day is added before the months, so a day rollover can move the month first. The
        // result is five days plus two months ahead of now.
        gc.add(GregorianCalendar.DAY_OF_MONTH, 5);
        gc.add(GregorianCalendar.MONTH, 2);
        int Day = gc.get(GregorianCalendar.DAY_OF_MONTH);
        int Month = gc.get(GregorianCalendar.MONTH) + 1;
        int Year = gc.get(GregorianCalendar.YEAR);
        // GregorianCalendar.MONTH is zero-based, hence the + 1. Nothing is padded, so a date in
        // March gives "3/" followed by the day and year, with a one-digit day staying one digit.
        mFormat = (Month + "/" + Day + "/" + Year);

        // Volley Request
        VolleySingleton mVolleySingleton = VolleySingleton.getsInstance();
        mVolleySingletonRequestQueue = mVolleySingleton.getRequestQueue();

        // Share Pref
        mSharedPreferences = getSharedPreferences(filename,MODE_PRIVATE);

        //Take Value From ShardPref
        User_Id = mSharedPreferences.getString("User_Id","");
        // When no image_url is stored, a fixed default icon address is downloaded instead.
        Image_Url = mSharedPreferences.getString("image_url","http://downloadicons.net/sites/default/files/women-business-user-icon-44928.png");
        User_Name = mSharedPreferences.getString("user_name","Me");





        //Retrieve Image
       new RetrieveFeedTask().execute(Image_Url);

        //User id
        int yourId = 1;
        //User icon
        Bitmap yourIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.welcome);
        //User name
        String yourName = "Admain";



        // The icon download runs asynchronously, so myBitmap may still be null here.
        // RetrieveFeedTask replaces `me` with a scaled icon when it finishes.
        me = new User(0, User_Name, myBitmap);
        // The other side always uses id 1 and a bundled drawable. Only `me` uses id 0.
        you = new User(yourId, yourName, yourIcon);

        mChatView = (ChatView) findViewById(R.id.chat_view);

        //Set UI parameters
        mChatView.setRightBubbleColor(getResources().getColor(R.color.colorAccent));
        mChatView.setSendButtonColor(Color.RED);
        mChatView.setSendIcon(R.drawable.ic_action_send);
        mChatView.setRightMessageTextColor(Color.WHITE);
        mChatView.setLeftMessageTextColor(Color.BLACK);
        mChatView.setUsernameTextColor(getResources().getColor(R.color.colorAccent));
        mChatView.setSendTimeTextColor(Color.BLACK);
        mChatView.setDateSeparatorColor(Color.RED);
        mChatView.setAutoScroll(true);
        mChatView.setInputTextHint(getResources().getString(R.string.newMessage));
        mChatView.setMessageMarginTop(5);
        mChatView.setMessageMarginBottom(5);

        //Click Send Button
        mChatView.setOnClickSendButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                //new message
                final String inputText = mChatView.getInputText();
                // Until the inbox has answered there is no thread to send to: the text stays in
                // the box.
                if (thread_id == null) return;

                Message message = new Message.Builder()
                    .setUser(me)
                    .setSendTimeFormatter(new MyTimeFormatter())
                    .setRightMessage(true)
                    .setMessageText(inputText)
                    .build();
                mChatView.send(message);

                // The message is shown locally before the request is sent. thread_id and
                // First_Time are read at click time.
                SendMessage(inputText,User_Id,thread_id,First_Time);
            }
        });


    }

    /**
     * Posts one message. The input box is cleared first. If the message was sent as a first
     * message, the inbox is reloaded on success so thread_id and First_Time pick up the new
     * thread. On an error the text goes back in the box, and nothing is sent again by itself.
     */
    private void SendMessage(final String inputText,final String user_id,final String Thread_id,final boolean First_Time) {

        // Cleared before the request; a failed send puts inputText back.
        mChatView.setInputText("");
        StringRequest mStringRequestSendMessage = new StringRequest(Request.Method.POST, MainApp.SendMessageUrl, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject mJsonObject = new JSONObject(response);

                            if (mJsonObject.getBoolean("IsSuccess")) {

                                if (First_Time) {
                                    GetInBox(user_id);
                                }

                            }else {
                                Toast.makeText(mContext, mJsonObject.getString("ErrorMessage"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Not sent again by itself, as the server may have stored it already: the
                        // text goes back in the box for the user to send again.
                        mChatView.setInputText(inputText);
                        Toast.makeText(mContext, R.string.NoConnection, Toast.LENGTH_SHORT).show();
                    }
                }){
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("User_ID", user_id);
                        params.put("Message_Body", inputText);
                        // The First_Time captured at send time, which goes with Thread_id.
                        params.put("Is_First_Time", String.valueOf(First_Time));
                        params.put("Thread_ID", Thread_id);

                        return params;
                    }
                };
                // Volley does not post it a second time after a time-out either.
                mStringRequestSendMessage.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                mVolleySingletonRequestQueue.add(mStringRequestSendMessage);

    }
    @Override
    protected void onStart() {
        super.onStart();
        active = true;

    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration here is paired with unregisterReceiver() in onPause(). Unregistering a
        // receiver that is not registered throws IllegalArgumentException, so the two must stay in
        // matching lifecycle callbacks. It is a local receiver: only this app's own broadcasts
        // reach it.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mMessageReceiver, new IntentFilter("unique_chat"));
    }
    /**
     * Handles "unique_chat" broadcasts. The "NewMessage" extra is shown as a left-side message
     * from the other user. Nothing is fetched from the server.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String NewMessage = intent.getExtras().getString("NewMessage");


            Message message = new Message.Builder()
                    .setUser(you)
                    .setSendTimeFormatter(new MyTimeFormatter())
                    .setRightMessage(false)
                    .setMessageText(NewMessage)
                    .build();
            mChatView.receive(message);
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared on stop, not on pause, so the flag stays true while the screen is only partly
        // hidden.
        active = false;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes to Home and finishes this activity rather than returning to the previous task
        // entry.
        if (item.getItemId() == android.R.id.home) {
            Intent mIntentHome = new Intent(mContext, Home.class);
            finish();
            startActivity(mIntentHome);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back does the same as Home: it starts Home and finishes, instead of using the default
        // back behaviour.
        Intent mIntentHome = new Intent(mContext, Home.class);
        finish();
        startActivity(mIntentHome);
    }


    /**
     * Downloads the user's icon from the first URL argument on a background thread. On success it
     * replaces `me` with a copy holding a 50x50 icon. On IOException, or content that is no
     * picture, it returns null and `me` keeps its previous bitmap.
     */
    class RetrieveFeedTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... strings) {
            Bitmap bitmap = null;
            URL url = null;
            try {
                url = new URL(strings[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();

                myBitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();

                // The icon is forced to 50x50 whatever its aspect ratio, e.g. a 200x100 image is
                // squashed to 50x50. false turns off filtering. What is no picture keeps the icon.
                if (myBitmap == null) return null;
                bitmap = Bitmap.createScaledBitmap(myBitmap, 50, 50, false);

                me = new User(0, User_Name, bitmap);
            } catch (IOException e) {
                // download failed; keep the current user icon
                bitmap = null;
            }
            return bitmap;
        }

    }
}
