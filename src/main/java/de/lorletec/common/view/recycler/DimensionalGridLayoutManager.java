/*
 * A non-scrolling grid that sizes every cell at 16:9 so that all items fit on screen at once. Each
 * way of creating layout params passes through spanLayoutSize. It divides the inner size, minus
 * the paddings, into equal slots and takes the 16:9 height for the slot width. If that height is
 * too tall for the slot, the cell shrinks to the slot height and is centred horizontally with a
 * start margin.
 */
package de.lorletec.common.view.recycler;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DimensionalGridLayoutManager extends GridLayoutManager {
    /**
     * Horizontal margin to use when calculating the width of each column
     */
    private int paddingX;
    /**
     * Vertical margin to use when calculating the height of each row
     */
    private int paddingY;

    public DimensionalGridLayoutManager(Context context, int spanCount, int paddingX, int paddingY) {
        super(context, spanCount);
        this.paddingX = paddingX;
        this.paddingY = paddingY;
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
     * Determine the size of this View, keeping a 16:9 aspect ratio
     *
     * @param lp LayoutParams for this RecyclerView.ViewHolder
     * @return LayoutParams with updated size
     */
    private RecyclerView.LayoutParams spanLayoutSize(RecyclerView.LayoutParams lp) {
        // Example: a 1000x400 view with no own padding, paddingX and paddingY 10, 2 columns and 4
        // items. That gives 2 rows, a horizontal space of 970 with slot width 485, and a vertical
        // space of 370 with slot height 185. The 16:9 height would be 272, which exceeds 185, so
        // the cell becomes 328x185 with a start margin of 78.
        int rows = (int) Math.ceil(getItemCount() / (float) getSpanCount());

        int columns = getSpanCount();
        int availableWidth = getHorizontalSpace(columns);
        int availableHeight = getVerticalSpace(rows);

        int width = availableWidth / columns;
        int height = availableHeight / rows;

        lp.height = (width * 9) / 16;

        if (lp.height > height) {
            lp.height = height;
            lp.width = (lp.height * 16) / 9;
            lp.setMarginStart((width - lp.width) / 2);
        } else {
            lp.width = width;
        }

        return lp;
    }

    private int getVerticalSpace(double rows) {
        // Rows + 1 paddings are subtracted: one above, one below and one between each pair of
        // rows. getHorizontalSpace does the same for columns.
        double size = getHeight() - getPaddingBottom() - getPaddingTop();
        return (int) (size - (paddingY * (rows + 1)));
    }

    private int getHorizontalSpace(double columns) {
        double size = getWidth() - getPaddingStart() - getPaddingEnd();
        return (int) (size - (paddingX * (columns + 1)));
    }

    @Override
    public boolean canScrollHorizontally() {
        return false;
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }

}
