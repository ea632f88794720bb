/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), which can't reach its
 * servers here: a message carrying the data and sent time that a test gives it.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> mData;
    private final long mSentTime;

    public RemoteMessage(Map<String, String> data, long sentTime) {
        mData = data;
        mSentTime = sentTime;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public long getSentTime() {
        return mSentTime;
    }
}
