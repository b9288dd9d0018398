/*
 * A vertically non-scrolling grid layout manager that gives every item the same height, so that
 * all rows plus the padding between them fill the RecyclerView's inner height. Each way of
 * creating layout params passes through spanLayoutSize. The height therefore depends on the item
 * count and the view height at the moment the params are made.
 */
package de.lorletec.common.view.recycler;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class AutoHeightGridLayoutManager extends GridLayoutManager {
    private int padding;

    public AutoHeightGridLayoutManager(Context context, int spanCount, int padding) {
        super(context, spanCount);
        this.padding = padding;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return spanLayoutSize(super.generateDefaultLayoutParams());
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        return spanLayoutSize(super.generateLayoutParams(c, attrs));
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return spanLayoutSize(super.generateLayoutParams(lp));
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        return super.checkLayoutParams(lp);
    }

    /**
     * Determine the height of this View
     *
     * @param lp LayoutParams for this RecyclerView.ViewHolder
     * @return LayoutParams with updated size
     */
    private RecyclerView.LayoutParams spanLayoutSize(RecyclerView.LayoutParams lp) {
        // Example: 7 items over 3 spans give 3 rows. An inner height of 600 with padding 30 leaves
        // 600 - 2*30 = 540, so each item is 180 high. Padding is only counted between rows, not at
        // the edges.
        double rows = Math.ceil(getItemCount() / (float) getSpanCount());
        double availableHeight = getVerticalSpace() - (rows - 1) * padding;
        lp.height = (int) Math.round(availableHeight / rows);
        return lp;
    }

    private int getVerticalSpace() {
        // The inner height excludes this layout manager's top and bottom padding.
        return getHeight() - getPaddingBottom() - getPaddingTop();
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }

}
