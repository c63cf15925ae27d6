package br.tv.ole.core_view.view;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Grid layout manager that keeps the focus on the current item when a focus search finds no next
 * item, instead of letting it leave the list while rows are still being laid out.
 */
public class FocusableGridLayoutManager extends GridLayoutManager {
    public FocusableGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public View onFocusSearchFailed(View focused, int focusDirection, RecyclerView.Recycler recycler, RecyclerView.State state) {
        View next = super.onFocusSearchFailed(focused, focusDirection, recycler, state);
        return next != null ? next : focused;
    }
}
