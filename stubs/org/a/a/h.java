// Stands in for the view holder of the outside load-more RecyclerView adapter library (no registry serves it).
package org.a.a;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class h extends RecyclerView.ViewHolder {
    public h(View itemView) {
        super(itemView);
    }
}
