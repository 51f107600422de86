// Stand-in for com.github.bassaer.chatmessageview.views.ChatView (the ChatMessageView library),
// written from its callers in Chat: a message list over an input box with a send button.
package com.github.bassaer.chatmessageview.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.bassaer.chatmessageview.models.Message;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Each message shows its user's icon and name, its text in a bubble and its send time, on the
 * right for a right message and on the left otherwise; a date line comes before the first message
 * of each day. The list is drawn again after every change, so each setter shows at once.
 */
public class ChatView extends LinearLayout {

    private final List<Message> mMessages = new ArrayList<>();
    private final ScrollView mScrollView;
    private final LinearLayout mMessageList;
    private final EditText mInputText;
    private final ImageButton mSendButton;
    private final int mPadding;

    private int mRightBubbleColor = Color.rgb(0x8B, 0xC3, 0x4A);
    private int mLeftBubbleColor = Color.rgb(0xE0, 0xE0, 0xE0);
    private int mRightMessageTextColor = Color.WHITE;
    private int mLeftMessageTextColor = Color.BLACK;
    private int mUsernameTextColor = Color.GRAY;
    private int mSendTimeTextColor = Color.GRAY;
    private int mDateSeparatorColor = Color.GRAY;
    private int mMessageMarginTop, mMessageMarginBottom;
    private boolean mAutoScroll;

    /**
     * Only LinearLayout's own attributes in attrs take effect in this stub. The library's ChatView
     * also reads its own XML attributes, while here colours, margins and auto-scroll come only
     * from the setters.
     */
    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mPadding = (int) (8 * getResources().getDisplayMetrics().density);

        mScrollView = new ScrollView(context);
        mMessageList = new LinearLayout(context);
        mMessageList.setOrientation(VERTICAL);
        mMessageList.setPadding(mPadding, 0, mPadding, 0);
        mScrollView.addView(mMessageList);
        addView(mScrollView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout inputBox = new LinearLayout(context);
        mInputText = new EditText(context);
        inputBox.addView(mInputText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mSendButton = new ImageButton(context);
        inputBox.addView(mSendButton);
        addView(inputBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void send(Message message) {
        mMessages.add(message);
        refresh();
    }

    public void receive(Message message) {
        mMessages.add(message);
        refresh();
    }

    public String getInputText() {
        return mInputText.getText().toString();
    }

    public void setInputText(String input) {
        mInputText.setText(input);
    }

    public void setInputTextHint(String hint) {
        mInputText.setHint(hint);
    }

    public void setOnClickSendButtonListener(View.OnClickListener listener) {
        mSendButton.setOnClickListener(listener);
    }

    public void setSendIcon(int resId) {
        mSendButton.setImageResource(resId);
    }

    public void setSendButtonColor(int color) {
        mSendButton.setColorFilter(color);
    }

    public void setRightBubbleColor(int color) {
        mRightBubbleColor = color;
        refresh();
    }

    public void setRightMessageTextColor(int color) {
        mRightMessageTextColor = color;
        refresh();
    }

    public void setLeftMessageTextColor(int color) {
        mLeftMessageTextColor = color;
        refresh();
    }

    public void setUsernameTextColor(int color) {
        mUsernameTextColor = color;
        refresh();
    }

    public void setSendTimeTextColor(int color) {
        mSendTimeTextColor = color;
        refresh();
    }

    public void setDateSeparatorColor(int color) {
        mDateSeparatorColor = color;
        refresh();
    }

    public void setMessageMarginTop(int px) {
        mMessageMarginTop = px;
        refresh();
    }

    public void setMessageMarginBottom(int px) {
        mMessageMarginBottom = px;
        refresh();
    }

    public void setAutoScroll(boolean autoScroll) {
        mAutoScroll = autoScroll;
        refresh();
    }

    private void refresh() {
        mMessageList.removeAllViews();
        Calendar lastDay = null;
        for (Message message : mMessages) {
            Calendar sendTime = message.getSendTime();
            if (lastDay == null || lastDay.get(Calendar.YEAR) != sendTime.get(Calendar.YEAR)
                    || lastDay.get(Calendar.DAY_OF_YEAR) != sendTime.get(Calendar.DAY_OF_YEAR)) {
                TextView separator = text(DateFormat.getDateInstance().format(sendTime.getTime()), mDateSeparatorColor);
                separator.setGravity(Gravity.CENTER);
                mMessageList.addView(separator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            lastDay = sendTime;
            mMessageList.addView(messageView(message));
        }
        if (mAutoScroll) {
            mScrollView.post(new Runnable() {
                @Override
                public void run() {
                    mScrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }

    private View messageView(Message message) {
        boolean right = message.isRightMessage();
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(VERTICAL);
        row.setGravity(right ? Gravity.END : Gravity.START);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, mMessageMarginTop, 0, mMessageMarginBottom);
        row.setLayoutParams(params);

        if (message.getUser().getIcon() != null) {
            ImageView icon = new ImageView(getContext());
            icon.setImageBitmap(message.getUser().getIcon());
            row.addView(icon, new LayoutParams(mPadding * 5, mPadding * 5));
        }
        row.addView(text(message.getUser().getName(), mUsernameTextColor));
        TextView bubble = text(message.getMessageText(), right ? mRightMessageTextColor : mLeftMessageTextColor);
        bubble.setBackgroundColor(right ? mRightBubbleColor : mLeftBubbleColor);
        bubble.setPadding(mPadding, mPadding, mPadding, mPadding);
        row.addView(bubble);
        row.addView(text(message.getTimeText(), mSendTimeTextColor));
        return row;
    }

    private TextView text(String text, int color) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextColor(color);
        return textView;
    }
}
