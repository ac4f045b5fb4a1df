// Stands in for the outside load-more RecyclerView adapter library (no registry serves it): items, one header, one footer.
package org.recycler.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.util.List;

import org.a.a.h;

public abstract class BaseLoadMoreAdapter<T> extends RecyclerView.Adapter<h> {
    private static final int TYPE_ITEM = 0, TYPE_HEADER = 1, TYPE_FOOTER = 2;
    private final Context context;
    private final List<T> data;
    private final int itemLayout;
    private View header, footer;

    public BaseLoadMoreAdapter(Context context, List<T> data, int itemLayout) {
        this.context = context;
        this.data = data;
        this.itemLayout = itemLayout;
    }

    public abstract void a(h holder, int viewType, int position, T item);

    public boolean a() {
        return header != null;
    }

    public void a(View header) {
        this.header = header;
        notifyDataSetChanged();
    }

    public void b(View footer) {
        this.footer = footer;
        notifyDataSetChanged();
    }

    public boolean hasFooterView() {
        return footer != null;
    }

    public View getFooterView() {
        return footer;
    }

    public void b() {
        notifyDataSetChanged();
    }

    public Context d() {
        return context;
    }

    public List<T> e() {
        return data;
    }

    /** The footer stays shown with its failure views in place of its progress bar. */
    public void onLoadMoreFailed() {
        if (footer == null) {
            return;
        }
        footer.setVisibility(View.VISIBLE);
        if (footer instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) footer;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                child.setVisibility(child instanceof ProgressBar ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return data.size() + (header != null ? 1 : 0) + (footer != null ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (header != null && position == 0) {
            return TYPE_HEADER;
        }
        return footer != null && position == getItemCount() - 1 ? TYPE_FOOTER : TYPE_ITEM;
    }

    @Override
    public h onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = viewType == TYPE_HEADER ? header : viewType == TYPE_FOOTER ? footer : null;
        if (view == null) {
            return new h(LayoutInflater.from(context).inflate(itemLayout, parent, false));
        }
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new h(view);
    }

    @Override
    public void onBindViewHolder(h holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == TYPE_ITEM) {
            int index = position - (header != null ? 1 : 0);
            a(holder, viewType, index, data.get(index));
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) manager;
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return getItemViewType(position) == TYPE_ITEM ? 1 : grid.getSpanCount();
                }
            });
        }
    }
}
