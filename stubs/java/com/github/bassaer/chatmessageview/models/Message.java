// Stand-in for com.github.bassaer.chatmessageview.models.Message and its Builder (the
// ChatMessageView library), written from its callers: one chat message, stamped with the time
// it was built unless another send time is given.
package com.github.bassaer.chatmessageview.models;

import com.github.bassaer.chatmessageview.util.ITimeFormatter;

import java.util.Calendar;

public class Message {

    private User mUser;
    private String mMessageText;
    private boolean mRightMessage;
    /**
     * The library's Message has a default time formatter, but this stub has none, so getTimeText
     * throws a NullPointerException unless setSendTimeFormatter was called.
     */
    private ITimeFormatter mSendTimeFormatter;
    private Calendar mSendTime = Calendar.getInstance();

    public User getUser() {
        return mUser;
    }

    public String getMessageText() {
        return mMessageText;
    }

    public boolean isRightMessage() {
        return mRightMessage;
    }

    public Calendar getSendTime() {
        return mSendTime;
    }

    public String getTimeText() {
        return mSendTimeFormatter.getFormattedTimeText(mSendTime);
    }

    public static class Builder {

        private final Message mMessage = new Message();

        public Builder setUser(User user) {
            mMessage.mUser = user;
            return this;
        }

        public Builder setMessageText(String messageText) {
            mMessage.mMessageText = messageText;
            return this;
        }

        public Builder setRightMessage(boolean rightMessage) {
            mMessage.mRightMessage = rightMessage;
            return this;
        }

        public Builder setSendTime(Calendar sendTime) {
            mMessage.mSendTime = sendTime;
            return this;
        }

        public Builder setSendTimeFormatter(ITimeFormatter sendTimeFormatter) {
            mMessage.mSendTimeFormatter = sendTimeFormatter;
            return this;
        }

        public Message build() {
            return mMessage;
        }
    }
}
