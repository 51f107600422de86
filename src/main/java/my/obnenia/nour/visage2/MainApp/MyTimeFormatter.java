package my.obnenia.nour.visage2.MainApp;

import com.github.bassaer.chatmessageview.util.ITimeFormatter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Shows a chat message's send time as hours and minutes, e.g. "03:45 PM".
 */
public class MyTimeFormatter implements ITimeFormatter {

    @Override
    public String getFormattedTimeText(Calendar createdAt) {
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        return mSimpleDateFormat.format(createdAt.getTime());
    }
}
