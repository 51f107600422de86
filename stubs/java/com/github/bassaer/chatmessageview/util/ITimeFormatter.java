// Stand-in for the time-formatter type of the ChatMessageView library
// (com.github.bassaer.chatmessageview), written from its callers: turns a message's send time
// into the text shown under it.
package com.github.bassaer.chatmessageview.util;

import java.util.Calendar;

public interface ITimeFormatter {
    String getFormattedTimeText(Calendar createdAt);
}
