/*
 * An adapter that remembers which position holds focus and gives focus back to that item's view
 * when it is rebound. The holders' click and focus listeners record the position. setList resets
 * it to 0 and setListNoFocus to -1, meaning none. notifyFocused rebinds the focused item so that
 * bind can request focus again.
 */
package de.lorletec.common.view.recycler;

import android.view.View;

import de.lorletec.common.utils.Empty;

import java.util.List;

public class FocusableAdapter<T, VH extends FocusableAdapter.FocusableViewHolder> extends RecyclerWrapper.RecyclerAdapter<T, VH> {

    protected int mFocusedItemPos;

    public FocusableAdapter(int initialSize) {
        super(initialSize);
    }

    @Override
    public void setList(List<T> list) {
        mFocusedItemPos = 0;
        super.setList(list);
    }

    public void setListNoFocus(List<T> list) {
        mFocusedItemPos = -1;
        super.setList(list);
    }

    @Override
    public void onBindViewHolder(VH holder, int pos, T item) {
        if (holder instanceof FocusableViewHolder)
            holder.bind(item, pos);
        else
            super.onBindViewHolder(holder, pos, item);
    }

    public void notifyFocused() {
        if (mFocusedItemPos >= 0)
            notifyItemChanged(mFocusedItemPos);
    }

    /**
     * This is an inner class so that holders can read and write the adapter's focus position and
     * callback directly.
     */
    public abstract class FocusableViewHolder<TT> extends RecyclerWrapper.RecyclerViewHolder {

        public FocusableViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(v -> {
                // Clicks while the holder has no position, or while the list is empty, are
                // ignored. Otherwise the position is recorded first and then the item is forwarded
                // to the callback, if one is set.
                int pos = getAdapterPosition();
                if (pos >= 0 && !Empty.is(FocusableAdapter.this.getItems())) {
                    FocusableAdapter.this.mFocusedItemPos = pos;
                    if (FocusableAdapter.this.mCallback != null)
                        FocusableAdapter.this.mCallback.onRecyclerItemClicked(FocusableAdapter.this.getItemByPos(pos), pos, v);
                }
            });
            // If the holder has no position at that moment, this stores -1, and notifyFocused then
            // does nothing.
            itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus)
                    FocusableAdapter.this.mFocusedItemPos = getAdapterPosition();
            });
        }

        /**
         * Focus is restored only here, so an override of bind that does not call super.bind does
         * not restore it.
         */
        public void bind(TT item, int pos) {
            if (FocusableAdapter.this.mFocusedItemPos == pos)
                itemView.requestFocus();
        }
    }
}
