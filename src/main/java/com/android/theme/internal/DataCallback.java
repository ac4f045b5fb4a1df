/*
 * Listener for the stages of a data load: start, item and list delivery, removals, finish, error
 * and completion.
 */
package com.android.theme.internal;

import java.util.List;

public interface DataCallback<T> {

    void onLoadStart();

    void onItemLoaded(T item);

    void onListLoaded(List<T> list);

    void onLoadFinish();

    void onListRemoved(List<T> list);

    void onItemRemoved(Object item);

    void onError();

    void onComplete();
}
