package com.google.android.flexbox;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for flexbox's FlexboxLayoutManager (the library is not served here), with what the app uses:
 * a RecyclerView's items, each at its measured size and margins, side by side in rows that wrap at the
 * list's width (FlexDirection.ROW), each row at its start or centred (JustifyContent.CENTER), the rows
 * scrolling vertically. Only the rows on screen hold views; the rows met so far are remembered.
 */
public class FlexboxLayoutManager extends RecyclerView.LayoutManager {
    private int justifyContent;
    /** Each row met so far: its first position, its number of items and its height. */
    private final List<int[]> rows = new ArrayList<>();
    private int rowsWidth;
    private int scrolled;
    /** The height of all rows once the last one has been met, else -1. */
    private int contentHeight = -1;

    public FlexboxLayoutManager(Context context) {
    }

    /** Rows (FlexDirection.ROW) are the only direction laid out. */
    public void setFlexDirection(int flexDirection) {
        // The argument is ignored in this stub, which lays out rows only, unlike the flexbox
        // library's manager, which also lays out columns and reversed directions.
        requestLayout();
    }

    public void setJustifyContent(int justifyContent) {
        this.justifyContent = justifyContent;
        requestLayout();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onItemsChanged(RecyclerView recyclerView) {
        rows.clear();
    }

    @Override
    public void onItemsAdded(RecyclerView recyclerView, int positionStart, int itemCount) {
        rows.clear();
    }

    @Override
    public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
        rows.clear();
    }

    @Override
    public void onItemsMoved(RecyclerView recyclerView, int from, int to, int itemCount) {
        rows.clear();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (rowsWidth != getWidth()) {
            rows.clear();
            rowsWidth = getWidth();
        }
        scrollVerticallyBy(0, recycler, state);
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int before = scrolled;
        scrolled = Math.max(0, scrolled + dy);
        fill(recycler, state);
        int most = Math.max(0, contentHeight - getHeight());
        if (contentHeight >= 0 && scrolled > most) {
            scrolled = most;
            fill(recycler, state);
        }
        return scrolled - before;
    }

    /** Lays out the rows on screen, from the first row met so far that reaches the screen's top. */
    private void fill(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int count = state.getItemCount();
        int right = getWidth() - getPaddingRight();
        int top = getPaddingTop() - scrolled;
        int position = 0;
        View next = null;
        for (int row = 0; position < count && top < getHeight() - getPaddingBottom(); row++) {
            int[] known = row < rows.size() ? rows.get(row) : null;
            if (known != null && top + known[2] <= getPaddingTop()) {
                position += known[1];
                top += known[2];
                continue;
            }
            List<View> views = new ArrayList<>();
            int used = 0, height = 0;
            while (position + views.size() < count && (known == null || views.size() < known[1])) {
                View view = next != null ? next : recycler.getViewForPosition(position + views.size());
                next = null;
                measureChildWithMargins(view, 0, 0);
                int width = outerWidth(view);
                if (known == null && !views.isEmpty() && getPaddingLeft() + used + width > right) {
                    next = view;
                    break;
                }
                views.add(view);
                used += width;
                height = Math.max(height, outerHeight(view));
            }
            if (known == null) {
                rows.add(new int[]{position, views.size(), height});
            }
            // Every value but CENTER puts the row at its start here, unlike the library, which
            // also ends or spreads rows for its other JustifyContent values.
            int left = getPaddingLeft() + (justifyContent == JustifyContent.CENTER ? (right - getPaddingLeft() - used) / 2 : 0);
            for (View view : views) {
                addView(view);
                layoutDecoratedWithMargins(view, left, top, left + outerWidth(view), top + outerHeight(view));
                left += outerWidth(view);
            }
            position += views.size();
            top += height;
        }
        contentHeight = position >= count ? top + scrolled + getPaddingBottom() : -1;
        if (next != null) {
            recycler.recycleView(next);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
            recycler.recycleView(holder.itemView);
        }
    }

    private int outerWidth(View view) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        return getDecoratedMeasuredWidth(view) + lp.leftMargin + lp.rightMargin;
    }

    private int outerHeight(View view) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        return getDecoratedMeasuredHeight(view) + lp.topMargin + lp.bottomMargin;
    }
}
