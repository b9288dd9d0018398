/*
 * Adds horizontal gaps between list items. The first item gets padding only on its right, the last
 * only on its left, and the items in between get half on each side.
 */
package de.lorletec.common.view.recycler;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Divider with padding for recycler views
 */
public class PaddingDividerItemDecoration extends RecyclerView.ItemDecoration {
    private int mPadding;

    public PaddingDividerItemDecoration(int padding) {
        this.mPadding = padding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A single item matches position 0 and gets only the right offset. Halves use integer
        // division, so a padding of 15 gives 7 on each side of a middle item.
        if (position == 0) {
            outRect.right = mPadding;
        } else if (position == state.getItemCount() - 1) {
            outRect.left = mPadding;
        } else {
            outRect.left = mPadding / 2;
            outRect.right = mPadding / 2;
        }
    }
}
