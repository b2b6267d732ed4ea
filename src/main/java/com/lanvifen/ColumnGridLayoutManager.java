package com.lanvifen;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Chooses a column count for the RecyclerView so its columns come close to the width the default
 * count would give across the whole screen.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The attached RecyclerView, held weakly.
     */
    protected WeakReference<RecyclerView> recyclerViewRef
            = new WeakReference<>(null);

    /**
     * This mirrors the superclass span count, because setSpanCount keeps it in step. After a
     * recompute it holds the computed value.
     */
    protected int spanCount;

    /**
     * The count given to the constructor, from which every recompute starts.
     */
    protected final int defaultSpanCount;

    /**
     * @param context   Current context, will be used to access resources.
     * @param spanCount The default number of columns.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.defaultSpanCount = spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView)
        {
            super();
            this.recyclerView = recyclerView;
        }

        @Override // ViewTreeObserver.OnGlobalLayoutListener
        public final void onGlobalLayout() {
            final RecyclerView recyclerView = this.recyclerView;

            // Below API 16 only the older removal method exists. The listener removes itself so
            // that it runs once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver()
                    .removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver()
                    .removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager
                = (GridLayoutManager) this.recyclerView.getLayoutManager();
            // If the view was detached meanwhile, recyclerViewRef is empty and the default span
            // count is set.
            layoutManager.setSpanCount(computeSpanCount(defaultSpanCount));
        }
    }


    protected final int computeSpanCount(int spanCountDefault) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCountDefault;
        }
        if (recyclerView.getWidth() == 0) {
            // recyclerView is not measured yet; recompute once it has been laid out
            recyclerView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return spanCountDefault;
        }

        final Context context = recyclerView.getContext();
        if (ScreenUtils.isScreenWidthKnown(context)) {
            int recyclerViewWidth = recyclerView.getWidth();
            // column width the default span count would give on the whole screen
            int targetColumnWidth = ScreenUtils.getScreenWidth(context) / spanCountDefault;
            int minScreenDiff = Integer.MAX_VALUE;
            int newSpanCount = spanCountDefault;
            int previousScreenDiff = Integer.MAX_VALUE;

            // Only spanCountDefault to spanCountDefault + 8 are tried, so the result is never
            // below the default.
            for (int i = 0; i < 9; i++) {
                int newColumns = spanCountDefault + i;

                // For example, with a 1080 px screen and a default of 2, the target is 540. A 2160
                // px view gives diffs 540, 180, 0 and 108 for 2 to 5 columns, so the result is 4.
                // The default must be at least 1 to avoid division by zero.
                int screenDiff = Math.abs(recyclerViewWidth / newColumns - targetColumnWidth);

                if (screenDiff < minScreenDiff) {
                    newSpanCount = newColumns;
                    minScreenDiff = screenDiff;
                } else if (screenDiff > previousScreenDiff) {
                    // screenDiff is increasing, so the best choice has been found
                    return newSpanCount;
                }
                previousScreenDiff = screenDiff;
            }
            return newSpanCount;
        }
        return spanCountDefault;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);

        setSpanCount(computeSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // This is cleared on detach, so computeSpanCount falls back to the default until the view
        // is attached again.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
