// Stand-in for com.github.bassaer.chatmessageview.models.User (the ChatMessageView library),
// written from its callers: who wrote a message, with a name and an icon (the id the callers
// pass is not needed to show a message).
package com.github.bassaer.chatmessageview.models;

import android.graphics.Bitmap;

public class User {

    private final String mName;
    private final Bitmap mIcon;

    public User(int id, String name, Bitmap icon) {
        mName = name;
        mIcon = icon;
    }

    public String getName() {
        return mName;
    }

    public Bitmap getIcon() {
        return mIcon;
    }
}
