/*
 * Stand-in for the TalkingData analytics SDK's TCAgent: keeps, in order, the events it is given.
 */
package com.tendcloud.tenddata;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class TCAgent {
    private static Context appContext;
    private static final List<String> events = new ArrayList<String>();

    public static void init(Context context) {
        appContext = context;
    }

    public static synchronized void onEvent(Context context, String eventId) {
        events.add(eventId);
    }

    /** The events given so far (the live list). */
    public static List<String> getEvents() {
        return events;
    }
}
