/*
 * Keeps one process-wide table from event id to weakly held receivers and delivers each event to
 * them in registration order. register adds the listener under every id given. dispatch walks the
 * list for one id and stops at the first receiver that reports the event handled.
 */
package com.android.theme.internal.data;

import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class EventHub {
    private static final EventHub instance = new EventHub();
    /**
     * Keyed by event id; a receiver registered twice for one id appears twice in its list.
     */
    private SparseArray<ArrayList<WeakReference<Receiver>>> listeners = new SparseArray<>();

    public static void register(Receiver listener, int... eventTypes) {
        instance.addListener(listener, eventTypes);
    }

    private void addListener(Receiver listener, int... eventTypes) {
        for (int eventType : eventTypes) {
            ArrayList<WeakReference<Receiver>> refs = listeners.get(eventType, null);
            if (refs == null) {
                refs = new ArrayList<>();
                listeners.put(eventType, refs);
            }

            // Weak references let a receiver be collected without unregistering; cleared entries
            // are skipped at dispatch.
            refs.add(new WeakReference<>(listener));
        }
    }

    public static boolean dispatch(int eventType, Object... extras) {
        return instance.notifyListeners(eventType, extras);
    }

    /**
     * 如果事件被处理，返回 true
     */
    private boolean notifyListeners(int eventType, Object... extras) {
        ArrayList<WeakReference<Receiver>> receivers = listeners.get(eventType, null);

        if (receivers != null) {
            for (WeakReference<Receiver> ref : receivers) {
                Receiver receiver = ref.get();
                if (receiver != null) {
                    if (receiver.onEvent(eventType, extras)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public interface Receiver {
        boolean onEvent(int type, Object... extras);
    }
}
