/*
 * Sets a grid layout and one item decoration on a RecyclerView so that shop items get even
 * spacing. The decoration casts the adapter on every layout pass, so the RecyclerView must hold a
 * BaseLoadMoreAdapter by the time it is laid out.
 */
package com.allavan.eshop.internal;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.common.SdkEnv;

import org.recycler.adapter.BaseLoadMoreAdapter;

public class ShopGridHelper {

    public static void applyGrid(final Context context, final RecyclerView container, final int spanCount) {
        // This is the base spacing unit. Each side gets half of it, using integer division, and
        // the bottom gets twice it. A value of 9 gives 4 px on the left and right and 18 px below.
        final int padding = SdkEnv.dp2px(4);
        GridLayoutManager layoutManager = new GridLayoutManager(context, spanCount);
        container.setLayoutManager(layoutManager);
        container.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                RecyclerView.Adapter adapter = parent.getAdapter();
                // The adapter must be a BaseLoadMoreAdapter, or this cast throws. When a() is true, the first
                // adapter position is subtracted out, so pos counts grid items from 0 and that
                // first view gets no offsets.
                boolean hasHeader = ((BaseLoadMoreAdapter)adapter).a();
                int pos = parent.getChildAdapterPosition(view) - (hasHeader ? 1 : 0);
                // A negative pos leaves outRect as RecyclerView passed it in. That happens for the
                // skipped first view and for a view with no adapter position (-1).
                if (pos >= 0) {
                    // Position modulo 3 picks a branch, but every branch sets the same offsets, so
                    // all grid items get the same spacing.
                    int index = pos % 3;
                    if (index == 0) {
                        outRect.left = padding / 2;
                        outRect.right = padding / 2;
                        outRect.bottom = padding * 2;
                    } else if (index == 1) {
                        outRect.left = padding / 2;
                        outRect.right = padding / 2;
                        outRect.bottom = padding * 2;
                    } else {
                        outRect.left = padding / 2;
                        outRect.right = padding / 2;
                        outRect.bottom = padding * 2;
                    }
                }
            }
        });
    }
}
