/*
 * A load-more list adapter that subscribes itself to page-load events and passes each event's
 * first argument, cast to PageLoadEvent, to the subclass's handleEvent.
 */
package com.android.theme.internal.image;

import android.content.Context;

import com.android.common.EventBus;
import com.android.common.SdkEnv;
import com.android.theme.internal.data.PageLoadEvent;

import java.util.List;

import org.recycler.adapter.BaseLoadMoreAdapter;

public abstract class EventAwareAdapter<T> extends BaseLoadMoreAdapter<T> implements EventBus.EventListener {

    public EventAwareAdapter(Context context, List<T> dataSet, int layoutResId) {
        super(context, dataSet, layoutResId);
        // Registration happens in the constructor, so each instance listens from the moment it is
        // created.
        SdkEnv.registerEvent(this, PageLoadEvent.loadMoreEventId);
    }

    @Override
    public void onReceiveEvent(int eventId, Object... args) {
        if (eventId == PageLoadEvent.loadMoreEventId) {
            handleEvent((PageLoadEvent) args[0]);
        }
    }

    protected abstract void handleEvent(PageLoadEvent event);
}
