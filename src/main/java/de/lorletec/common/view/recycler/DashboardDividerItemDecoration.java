/*
 * An item decoration for a grid. getItemOffsets spreads a fixed gap across the columns and adds it
 * above every row except the first. onDraw paints a tinted line drawable as horizontal lines under
 * children and as vertical lines at the right edge of the first-row children. Drawing happens only
 * when the first constructor loaded the drawable; the second constructor sets up offsets only.
 * mBounds is reused for every child in a pass.
 */
package de.lorletec.common.view.recycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import de.lorletec.common.R;
import de.lorletec.common.utils.TintUtils;

/**
 * Divider for dashboard
 */
public class DashboardDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable mDivider;
    private int mPadding;
    /**
     * The column count is read on every offset and draw pass, so changing it affects the next
     * pass.
     */
    public int mColumnsCount;
    private Rect mBounds;

    public DashboardDividerItemDecoration(Context context, int columns, int padding, @ColorRes int color) {
        this.mColumnsCount = columns;
        this.mPadding = padding;
        // A colour of -1 means no divider. If loading the drawable throws, mDivider stays null and
        // nothing is drawn; if tinting throws, the loaded drawable stays set.
        if (color != -1) {
            try {
                mDivider = ContextCompat.getDrawable(context, R.drawable.line_divider);
                TintUtils.tint(mDivider, ContextCompat.getColor(context, color));
            } catch (Exception ignored) {
            }
        }
        // Only this constructor creates mBounds. The other one leaves it null, but onDraw then
        // returns early because mDivider is also null.
        mBounds = new Rect();
    }

    public DashboardDividerItemDecoration(int columns, int padding) {
        this.mColumnsCount = columns;
        this.mPadding = padding;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null || parent.getLayoutManager() == null) {
            return;
        }

        canvas.save();
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        canvas.clipRect(left, parent.getPaddingTop(), right, parent.getHeight() - parent.getPaddingBottom());

        final int childCount = parent.getChildCount();
        // Horizontal lines are drawn only when there is more than one row of children. Each line
        // runs across the full inner width and sits at the bottom of the child's decorated bounds,
        // moved by its Y translation, covering children 0 through childCount - 3.
        if (childCount > mColumnsCount) {
            for (int i = 0; i < childCount - 2; i++) {
                final View child = parent.getChildAt(i);
                if (child != null) {
                    parent.getDecoratedBoundsWithMargins(child, mBounds);
                    final int bottom = mBounds.bottom + Math.round(ViewCompat.getTranslationY(child));
                    final int top = bottom - mDivider.getIntrinsicHeight();
                    mDivider.setBounds(left, top, right, bottom);
                    mDivider.draw(canvas);
                }
            }
        }

        int top = parent.getPaddingTop();
        int bottom = parent.getHeight() - parent.getPaddingBottom();
        canvas.clipRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), bottom);

        // Vertical lines go at the right edge of the first min(childCount, columns) - 1 children,
        // between the columns of the top row. A LinearLayout child is swapped for the child two
        // positions later.
        for (int i = 0; i < Math.min(childCount, mColumnsCount) - 1; i++) {
            View child = parent.getChildAt(i);
            if (child instanceof LinearLayout) {
                child = parent.getChildAt(i + 2);
            }
            if (child == null) {
                continue;
            }
            // The right edge includes the child's X translation, so lines follow children that are
            // animating.
            parent.getLayoutManager().getDecoratedBoundsWithMargins(child, mBounds);
            final int right1 = mBounds.right + Math.round(child.getTranslationX());
            final int left1 = right1 - mDivider.getIntrinsicWidth();
            mDivider.setBounds(left1, top, right1, bottom);
            mDivider.draw(canvas);
        }

        canvas.restore();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // This falls back to the layout position when the adapter position is unknown; if both are
        // unknown, the view gets no offset.
        if (position == RecyclerView.NO_POSITION) {
            position = parent.getChildLayoutPosition(view);
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
        }
        // Example with padding 30 and 3 columns: column 0 gets left 0 and right 20, column 1 gets
        // 10 and 10, and column 2 gets 20 and 0. Every column loses 20 px in total, and each gap
        // between neighbours is 30.
        int column = position % mColumnsCount;

        outRect.left = mPadding * column / mColumnsCount;
        outRect.right = mPadding - (column + 1) * mPadding / mColumnsCount;

        // The top offset applies to every row except the first.
        if (position >= mColumnsCount) {
            outRect.top = mPadding;
        }
    }
}
