/*
 * Grid layout manager that, on large screens, swaps the requested column count for a count whose
 * column width best matches a reference column width. The count is computed when the RecyclerView
 * is attached and, if the view has no width yet, again after its next layout. The request is kept
 * in columnCount while computed counts go straight to the superclass, so each recalculation starts
 * from the request.
 */
package com.bellaro.parakeet.sounds;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so the manager does not keep a detached view alive; cleared on detach, which makes
     * computeSpanCount return the request unchanged.
     */
    protected WeakReference<RecyclerView> recyclerView;
    protected int columnCount;

    public ColumnGridLayoutManager(Context context,
                                   int columnCount) {
        super(context, columnCount);

        this.recyclerView = new WeakReference<>(null);
    }

    /**
     * One-shot listener: it unregisters itself first, then recomputes now that the view has a
     * width.
     */
    final protected class ColumnLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /*
         * {@inheritDoc}
         */
        @SuppressWarnings("deprecation")
        @Override
        final public void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from Jelly Bean on, so older releases use
            // the deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
        }
    }

    /**
     * Returns the request unchanged when there is no view, no width yet, or a screen that is not
     * large.
     */
    final protected int computeSpanCount(int columnCount) {
        int newColumnCount = columnCount;
        RecyclerView recyclerView = this.recyclerView.get();

        if (recyclerView == null) {
            return newColumnCount;
        } // if

        int recyclerViewWidth = recyclerView.getWidth();

        if (recyclerViewWidth == 0) {
            // not laid out yet, so try again once it is
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));

            return newColumnCount;
        } // if

        Context context = recyclerView.getContext();

        if (DisplayUtils.isLargeScreen(context)) {
            int referenceColumnWidth = DisplayUtils.getReferenceWidth(context) / columnCount;
            int previousDifference = Integer.MAX_VALUE;
            int smallestDifference = Integer.MAX_VALUE;

            // try up to nine more columns, stopping once the difference grows again
            for (int i = 0; i < 9; i++) {
                int approximateColumnCount = columnCount + i;
                int newColumnWidth = recyclerViewWidth / approximateColumnCount;
                int currentDifference =
                        Math.abs(newColumnWidth - referenceColumnWidth);

                if (currentDifference < smallestDifference) {
                    smallestDifference = currentDifference;
                    newColumnCount = approximateColumnCount;
                }
                else if (currentDifference > previousDifference) {
                    break;
                } // if

                previousDifference = currentDifference;
            } // for
        } // if

        return newColumnCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        this.recyclerView = new WeakReference<RecyclerView>(view);
        // super.setSpanCount keeps columnCount as the request rather than the computed value.
        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        /* Remember the requested span count. */
        this.columnCount = spanCount;
    }

}
