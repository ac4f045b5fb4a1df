// Stand-in for the ad SDK's event bus: listeners kept per event id, events delivered in the sender's thread.
package com.android.common;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class EventBus {
    private static final SparseArray<List<EventListener>> listeners = new SparseArray<>();

    public interface EventListener {
        void onReceiveEvent(int eventId, Object... args);
    }

    public static synchronized void register(EventListener listener, int eventId) {
        List<EventListener> list = listeners.get(eventId);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(eventId, list);
        }
        list.add(listener);
    }

    public static void send(int eventId, Object... args) {
        List<EventListener> list;
        synchronized (EventBus.class) {
            list = listeners.get(eventId);
            if (list == null) {
                return;
            }
            list = new ArrayList<>(list);
        }
        for (EventListener listener : list) {
            listener.onReceiveEvent(eventId, args);
        }
    }
}
