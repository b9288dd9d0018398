/*
 * A linear layout manager that sizes items so they share the inner width equally. Each way of
 * creating layout params passes through spanLayoutSize. When mMaxItems is negative, only the width
 * is set, dividing the inner width by the item count. Otherwise the height becomes the full
 * RecyclerView height and at most mMaxItems items fit across, so any extra items extend past the
 * visible width.
 */
package de.lorletec.common.view.recycler;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class AutoWidthLayoutManager extends LinearLayoutManager {
    private int mMaxItems;

    public AutoWidthLayoutManager(final Context context, final int orientation, final int maxItems) {
        super(context, orientation, false);
        mMaxItems = maxItems;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return spanLayoutSize(super.generateDefaultLayoutParams());
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(final Context c, final AttributeSet attrs) {
        return spanLayoutSize(super.generateLayoutParams(c, attrs));
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(final ViewGroup.LayoutParams lp) {
        return spanLayoutSize(super.generateLayoutParams(lp));
    }

    /**
     * Determine the size of this View
     *
     * @param lp LayoutParams for this RecyclerView.ViewHolder
     * @return LayoutParams with updated size
     */
    private RecyclerView.LayoutParams spanLayoutSize(RecyclerView.LayoutParams lp) {
        final int itemCount = getItemCount();

        // Example with an inner width of 900 and mMaxItems 3: 2 items get 450 each, and 5 items
        // get 300 each, so only 3 fit at once.
        if (mMaxItems < 0) {
             lp.width = (int) Math.round(getHorizontalSpace() / (double) itemCount);
        } else {
            lp.height = getHeight();
            if (itemCount > mMaxItems) {
                lp.width = (int) Math.round(getHorizontalSpace() / (double) mMaxItems);
            } else {
                lp.width = (int) Math.round(getHorizontalSpace() / (double) itemCount);
            }
        }
        return lp;
    }

    private int getHorizontalSpace() {
        // The inner width excludes the start and end padding, so it follows layout direction.
        return getWidth() - getPaddingStart() - getPaddingEnd();
    }

}
