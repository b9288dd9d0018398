package de.lorletec.common.view.recycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.SnapHelper;

import de.belvirel.interfaces.LogConsumer;
import de.lorletec.common.R;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.utils.EndlessRecyclerOnScrollListenerProper;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Easily initiate our Recycler with a line divider and helpful add/update/delete methods.
 */
public class RecyclerWrapper <T, VH extends RecyclerWrapper.RecyclerViewHolder>  implements LogConsumer<T> {

    private static final int DEFAULT_PREFETCH_ITEMS_COUNT = 5;
    private static final int DEFAULT_PER_PAGE = 20;
    private static final int DEFAULT_PAGE = 1;

    public LinearLayoutManager mLinearLayoutManager;
    public EndlessRecyclerOnScrollListenerProper mOnScrollListener;
    public RecyclerAdapter<T, VH> mAdapter;
    public RecyclerView mRecyclerView;
    private boolean mDisableScrolling = false;
    public boolean mHasMoreItems = true;
    /**
     * This starts true, so isLoading() reports loading until setLoading or onLoadedList clears it.
     */
    private boolean mIsLoading = true;
    public int mPage = DEFAULT_PAGE;

    public RecyclerWrapper() {
    }

    public RecyclerWrapper(RecyclerView recyclerView, RecyclerAdapter<T, VH> adapter) {
        init(recyclerView, adapter.mLayoutItemResId, adapter, true,true, null);
    }

    public RecyclerWrapper(RecyclerView recyclerView, RecyclerAdapter<T, VH> adapter, boolean addDivider) {
        init(recyclerView, adapter.mLayoutItemResId, adapter, addDivider,true, null);
    }

    public RecyclerWrapper(RecyclerView recyclerView, RecyclerAdapter<T, VH> adapter, boolean addDivider, boolean isVertical) {
        init(recyclerView, adapter.mLayoutItemResId, adapter, addDivider, isVertical, null);
    }

    public RecyclerWrapper(RecyclerView recyclerView, RecyclerAdapter<T, VH> adapter, boolean addDivider, boolean isVertical, LinearLayoutManager lm) {
        init(recyclerView, adapter.mLayoutItemResId, adapter, addDivider, isVertical, lm);
    }

    public RecyclerWrapper(RecyclerView recyclerView,  int layoutItemResId,RecyclerAdapter<T, VH> adapter) {
        init(recyclerView, layoutItemResId, adapter, true,true, null);
    }

    public RecyclerWrapper(RecyclerView recyclerView,  int layoutItemResId, RecyclerAdapter<T, VH> adapter, boolean addDivider) {
        init(recyclerView, layoutItemResId, adapter, addDivider,true, null);
    }

    public RecyclerWrapper(RecyclerView recyclerView,  int layoutItemResId, RecyclerAdapter<T, VH> adapter, boolean addDivider,boolean isVertical, LinearLayoutManager lm) {
        init(recyclerView, layoutItemResId, adapter, addDivider, isVertical, lm);
    }

    /**
     * Initializes RecyclerView
     *
     * @param recyclerView   RecyclerView to be initialized
     * @param adapter        the the adapter
     * @param addDivider     Whether the items should have a dividing line
     */
    public void init(RecyclerView recyclerView, int layoutItemResId, RecyclerAdapter<T,VH> adapter, boolean addDivider, boolean isVertical, LinearLayoutManager lm) {
        mRecyclerView = recyclerView;
        // mDisableScrolling is only true here when disableScrolling() ran before init. In that
        // case the settings it makes must be applied to the new view and layout manager.
        if(mDisableScrolling){
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setNestedScrollingEnabled(false);
        }
        Context context = mRecyclerView.getContext();
        if(lm == null) {
            if(isVertical) {
                mLinearLayoutManager = new LinearLayoutManager(context);
            }
            else{
                mLinearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            }
        }
        else{
            mLinearLayoutManager = lm;
        }
        if(mDisableScrolling) {
            mLinearLayoutManager.setAutoMeasureEnabled(true);
        }
        mLinearLayoutManager.setSmoothScrollbarEnabled(false);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        if (addDivider) {
            mRecyclerView.addItemDecoration(new HorizontalItemDecoration(context));
        }

        mAdapter = adapter;
        // A value of 0 or less keeps the layout id the adapter already has. The constructors
        // without a layout id pass the adapter's own id back in.
        if(layoutItemResId > 0) {
            mAdapter.setLayoutItemResId(layoutItemResId);
        }
        mRecyclerView.setAdapter(mAdapter);

    }

    /**
     * The cast requires the current item animator to be a SimpleItemAnimator.
     */
    public void disableChangesAnimations(){
        ((SimpleItemAnimator)mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    /**
     * Whether the items should have unique IDs
     *
     * @param bool If true items have unique IDs
     */
    public void setHasStableIds(boolean bool) {
        mAdapter.setHasStableIds(bool);
    }

    /**
     * Add an default EndlessRecyclerOnScroll to get paging behaviour
     *
     * @param threshold int Value to get next page loaded
     * @param callback  ScrollInterface to apply desired action when loading new items
     */
    public void addOnScrollListener(int threshold, final OnScroll callback) {
        // Only the listener's page number reaches the callback; the total item count is dropped.
        mOnScrollListener = new EndlessRecyclerOnScrollListenerProper(mLinearLayoutManager, threshold) {
            @Override
            public void onLoadMore(int current_page, int totalItemsCount) {
                // Triggered only when new data needs to be appended to the list
                // Add whatever code is needed to append new items to the bottom of the list
                callback.onLoadMore(current_page);
            }

        };
        mRecyclerView.addOnScrollListener(mOnScrollListener);
    }

    /**
     * Add an default EndlessRecyclerOnScroll to get paging behaviour with the listener's default threshold
     *
     * @param callback  ScrollInterface to apply desired action when loading new items
     */
    public void addOnScrollListener(final OnScroll callback) {
        mOnScrollListener = new EndlessRecyclerOnScrollListenerProper(mLinearLayoutManager) {
            @Override
            public void onLoadMore(int current_page, int totalItemsCount) {
                // Triggered only when new data needs to be appended to the list
                // Add whatever code is needed to append new items to the bottom of the list
                callback.onLoadMore(current_page);
            }

        };
        mRecyclerView.addOnScrollListener(mOnScrollListener);
    }

    public void removeSnapAsPager(){
        if(mRecyclerView != null) {
            // This clears every scroll listener, including the paging listener. mOnScrollListener
            // still refers to it, and paging stays off until addOnScrollListener is called again.
            mRecyclerView.setOnFlingListener(null);
            mRecyclerView.clearOnScrollListeners();
        }
    }

    private SnapHelper snapHelper;

    /**
     * Enable the ability to make the list behave like a ViewPager
     * @param pager true snaps page by page, false snaps to the nearest item
     */
    public void setSnapAsPager(boolean pager){
        if(snapHelper != null){
            // Once a helper exists, a repeat call only re-attaches it when the RecyclerView has no
            // fling listener. That is the state left by removeSnapAsPager. The helper type stays
            // whatever the first call chose, and later pager values are ignored.
            if(mRecyclerView == null || mRecyclerView.getOnFlingListener() != null ) {
                return;
            }
            // The helper is detached before being attached again so it does not keep its old
            // listeners.
            snapHelper.attachToRecyclerView(null);
        }
        else{
            if(pager) {
                snapHelper = new PagerSnapHelper();
            }
            else{
                snapHelper = new LinearSnapHelper();
            }
        }
        snapHelper.attachToRecyclerView(mRecyclerView);
    }

    public void removeOnScrollListener() {
        if (mOnScrollListener != null) {
            mRecyclerView.removeOnScrollListener(mOnScrollListener);
        }
    }

    /**
     * Set a listener for item-specified events
     *
     * @param callback CallbackToActivity to apply desired actions after clicking a row
     */
    public void addOnItemClickListener(OnRecyclerItemClickListener<T> callback) {
        mAdapter.mCallback = callback;
    }

    public void setLayoutManager(LinearLayoutManager manager){
        mLinearLayoutManager = manager;
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        // The paging listener measures visible positions through its own layout manager reference,
        // so it is switched to the new manager as well.
        if(mOnScrollListener != null){
            mOnScrollListener.setLayoutManager(mLinearLayoutManager);
        }
    }

    /**
     * Once a paging listener is attached, its loading state is the one reported, not mIsLoading.
     */
    public boolean isLoading() {
        if (mOnScrollListener != null) {
            return mOnScrollListener.isLoading();
        }
        return mIsLoading;
    }

    public void setLoading(boolean isLoading) {
        mIsLoading = isLoading;
        if (mOnScrollListener != null) {
            mOnScrollListener.setLoading(isLoading);
        }
    }


    //in a fragment, call this after onCreated
    public void disableScrolling() {
        // This requires init to have run already, because it uses mRecyclerView and
        // mLinearLayoutManager directly.
        mDisableScrolling = true;
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setNestedScrollingEnabled(false);
        mLinearLayoutManager.setAutoMeasureEnabled(true);
    }

    public void refresh() {
        if (mOnScrollListener != null) {
            mOnScrollListener.refresh();
        }
        // This resets the paging listener's state and then jumps back to the first row.
        mLinearLayoutManager.scrollToPosition(0);
    }

    public void setList(LinkedHashMap<String, T> list) {
        mAdapter.setList(list);
    }

    public void setList(List<T> list) {
        mAdapter.setList(list);
    }

    public void updateLine(int current, T o) {
        mAdapter.updateItemInPos(current, o);
    }

    public void appendList(List<T> list) {
        mAdapter.appendList(list, false);
    }

    public void appendList(T a) {
        mAdapter.appendList(a);
    }

    public void appendList(T a, boolean inTop) {
        mAdapter.appendList(a, inTop);
    }

    /**
     * Append the List to the end or top of the list
     *
     * @param list  The list to append
     * @param inTop pass true if you want to add to the top instead of appending it to the end
     */
    public void appendList(List<T> list, boolean inTop) {
        mAdapter.appendList(list, inTop);
    }

    /**
     * Add these items at the selected position
     *
     * @param list the items to add
     * @param inTop false -> insert at the end, true -> insert at selectedPos
     * @param selectedPos the position in the list
     */
    public void appendList(List<T> list, boolean inTop, int selectedPos) {
        mAdapter.appendList(list, inTop, selectedPos);
    }

    public void deleteItems(boolean notify) {
        mAdapter.deleteItems(notify);
    }


    public void updateItem(T elem) {
        mAdapter.updateItem(elem);
    }

    public void updateItem(T elem, int itemId) {
        mAdapter.updateItem(elem, itemId);
    }

    public void deleteItem(int itemId) {
        mAdapter.deleteItem(itemId);
    }


    /**
     * Insert the items at the defined position
     *
     * @param list  items to add
     * @param start index where to insert
     */
    public void insertList(List<T> list, int start) {
        mAdapter.insertList(list, start);
    }

    public boolean isEmpty() {
        return mAdapter.isEmpty();
    }

    public void clear() {
        mAdapter.clear();
    }

    public int findFirstVisibleItemPosition() {
        return mLinearLayoutManager.findFirstVisibleItemPosition();
    }

    public int findLastVisibleItemPosition() {
        return mLinearLayoutManager.findLastVisibleItemPosition();
    }

    public List<T> getItems() {
        return mAdapter.getItems();
    }

    public boolean loadData(int page) {
        mPage = page;
        if (page == 1) {
            mHasMoreItems = true;
            if (mOnScrollListener != null) {
                mOnScrollListener.setCurrentPage(1);
            }
        }
        // A load counts as in progress only while more items are expected. Page 1 resets both the
        // has-more flag and the listener's page counter, so a fresh load always starts.
        mIsLoading = mHasMoreItems;
        if (mOnScrollListener != null) {
            mOnScrollListener.setLoading(mIsLoading);
        }
        return mHasMoreItems;
    }

    public int size() {
        return mAdapter.size();
    }

    /**
     * Set the page we have loaded
     *
     * @param page the last page we have loaded
     * @see #onLoadedList
     */
    public void setPage(int page) {
        mPage = page;
        if (mOnScrollListener != null) {
            mOnScrollListener.setCurrentPage(page);
        }
    }

    /**
     * Call this method when we have finished loading a list
     *
     * @param list response
     * @param page the page that we have loaded
     */
    public void onLoadedList(List<T> list, Integer page) {
        onLoadedList(list, page, DEFAULT_PER_PAGE);
    }

    /**
     * Call this method when we have finished loading a list
     *
     * @param list response
     * @param page the page that we have loaded
     * @param perPage number of items we expect
     */
    public void onLoadedList(List<T> list, Integer page, int perPage) {
        setLoading(false);
        // if we didn't get full response there are no more items
        mHasMoreItems = !Empty.is(list) && list.size() >= perPage;

        // A null page counts as the first page and replaces the whole list. Any other page number
        // is appended after the current items.
        if(page == null || page==1) {
            setList(list);
        }
        else{
            appendList(list);
        }
    }

    public void updateLayoutManagerAndAdapter(){
        if(mLinearLayoutManager != null) {
            mRecyclerView.setLayoutManager(mLinearLayoutManager);
        }
        mRecyclerView.setAdapter(mAdapter);
    }

    public interface OnScroll {
        void onLoadMore(int page);
    }

    public interface OnRecyclerItemClickListener<T> {
        public void onRecyclerItemClicked(T element, int position, View view);
    }

    public static class RecyclerViewHolder extends RecyclerView.ViewHolder {

        public RecyclerViewHolder(View itemView) {
            super(itemView);
        }

        public RecyclerViewHolder(ViewGroup parent, int layoutRes) {
            this(LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false));
        }

        public RecyclerViewHolder(ViewGroup parent, int layoutRes, boolean unused) {
            this(LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false));
        }
    }

    public static class RecyclerViewHolderBindable<T> extends RecyclerViewHolder {

        public RecyclerViewHolderBindable(View itemView) {
            super(itemView);
        }

        public RecyclerViewHolderBindable(ViewGroup parent, int layoutRes) {
            super(parent, layoutRes);
        }

        public RecyclerViewHolderBindable(ViewGroup parent, int layoutRes, boolean unused) {
            super(parent, layoutRes, unused);
        }

        public void bind(T item) {

        }
    }

    public static abstract class BasicDiff<T> extends DiffUtil.Callback {

        protected final List<T> mOldList;
        protected final List<T> mNewList;

        public BasicDiff(List<T> oldList, List<T> newList) {
            this.mOldList = oldList;
            this.mNewList = newList;
        }

        @Override
        public int getOldListSize() {
            return mOldList.size();
        }

        @Override
        public int getNewListSize() {
            return mNewList.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // Identity is compared through the string ids, while content equality uses the items'
            // own equals.
            return getOldId(oldItemPosition).equals(getNewId(newItemPosition));
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return defaultCompare(oldItemPosition, newItemPosition);
        }

        /**
         * Simple default compare
         *
         * @return true if item on oldPos and item on newPos are equals
         * @see #getNewId
         * @see #getOldId
         */
        private boolean defaultCompare(int oldPos, int newPos) {
            return mOldList.get(oldPos).equals(mNewList.get(newPos));
        }

        /**
         * @return ID of item on position oldPos
         */
        protected abstract String getOldId(int oldPos);

        /**
         * @return ID of item on position newPos
         */
        protected abstract String getNewId(int newPos);
    }

    public static abstract class RecyclerAdapter<T, VH extends RecyclerViewHolder> extends RecyclerView.Adapter<VH> {

        public int mLayoutItemResId;
        protected OnRecyclerItemClickListener<T> mCallback;
        protected List<T> mItems;

        protected Constructor<VH> mHolderConstructor;

        public RecyclerAdapter(int layoutItemResId) {
            mLayoutItemResId = layoutItemResId;
        }

        public void setLayoutItemResId(int layoutItemResId){
            mLayoutItemResId = layoutItemResId;
        }

        public void onBindViewHolder(VH vh, int itemPos, T item) {

        }

        /**
         * Creates the ViewHolder by reflection from the adapter's second type argument
         *
         * @param view     inflated view
         * @param viewType the viewType
         * @return the new ViewHolder
         */
        public VH onCreateViewHolder(View view, int viewType) {
            try {
                // try to get the second actual type argument which is K of RecyclerAdapter<T, K extends ViewHolder>
                // the abstract class needs to be instantiated as RecyclerAdapter<T, K extends ViewHolder> instance = new RecyclerAdapter<T, K>(){...};
                if (mHolderConstructor == null) {
                    @SuppressWarnings({"unchecked"})
                    Class<VH> cls = (Class<VH>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[1];
                    // This first looks for a public constructor taking (this adapter's runtime
                    // class, View). That is the shape a non-static inner holder class gets, with
                    // the enclosing adapter as its hidden first parameter. The constructor found
                    // is cached and reused for every later holder.
                    mHolderConstructor = cls.getConstructor(getClass(), View.class);
                }
                return mHolderConstructor.newInstance(this, view);
            } catch (Exception ex) {
                // if the first fails we try the constructor taking only the View
                try {
                    @SuppressWarnings({"unchecked"})
                    Class<VH> cls = (Class<VH>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[1];
                    // The fallback is a public constructor taking only the View, as a static
                    // nested or top-level holder has. It replaces the cached constructor, so later
                    // calls still try it first and fall back again on failure.
                    mHolderConstructor = cls.getConstructor(View.class);
                    return mHolderConstructor.newInstance(view);
                } catch (Exception e) {
                    e.printStackTrace();
                    // When neither constructor can be found or invoked, an exception carrying the
                    // cause is thrown instead of returning a holder.
                    throw new IllegalStateException("Cannot create view holder", e);
                }
            }
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(mLayoutItemResId, parent, false);
            return onCreateViewHolder(v, viewType);
        }

        @Override
        /**
         * to return current T object call <code>getCurrentItem(holder)</code>
         * @see #getCurrentItem(RecyclerView.ViewHolder)
         */
        public void onBindViewHolder(VH holder, int position) {
            T element = mItems.get(position);
            // Holders that bind themselves get the item directly, and the three-argument
            // onBindViewHolder is not called for them.
            if(holder instanceof RecyclerViewHolderBindable) {
                ((RecyclerViewHolderBindable)holder).bind(element);
            }
            else{
                onBindViewHolder(holder, position, element);
            }
        }

        @Override
        public int getItemCount() {
            return mItems == null? 0: mItems.size();
        }

        public int getItemPosition(T elem) {
            return mItems.indexOf(elem);
        }

        public void setList(List<T> list) {
            setList(list, true);
        }

        public void setList(List<T> list, boolean notify) {
            mItems = list;
            if(notify) {
                notifyDataSetChanged();
            }
        }

        public void setList(LinkedHashMap<String,T> map){
            // Values are copied into a new list in the map's insertion order, so the keys are
            // dropped and the map is not kept.
            mItems = new ArrayList<>(map.size());
            mItems.addAll(map.values());
            notifyDataSetChanged();
        }
        public void addItemNoNotif(T elem) {
            if(mItems == null){
                mItems = new ArrayList<>();
            }
            mItems.add(elem);
        }

        public void appendList(T a) {
            appendList(a, false);
        }

        /**
         * add one element at the top or end of the list
         * @param element the element to add
         * @param inTop true adds at the top, false at the end
         * @see #appendList(List, boolean)
         */
        public void appendList(T element, boolean inTop) {
            if(mItems == null) {
                mItems = new ArrayList<>();
                // The first element creates the list, and the whole set is refreshed instead of a
                // single insert.
                mItems.add(element);
                notifyDataSetChanged();
            }
            else if(inTop) {
                mItems.add(0, element);
                notifyItemRangeInserted(0, 1);
            }
            else {
                mItems.add(element);
                // After add the new element sits at the last index, so size - 1 is its position.
                // With 5 items before, the new row is reported at 5.
                notifyItemRangeInserted(mItems.size() - 1, 1);
            }
        }

        /**
         * Append the List to the end
         *
         * @param list  The list to append
         */
        public void appendList(List<T> list) {
            appendList(list, false);
        }

        /**
         * Append the List to the end or top of the list
         *
         * @param list  The list to append
         * @param inTop pass true if you want to add to the top instead of appending it to the end
         */
        public void appendList(List<T> list, boolean inTop) {

            if (list == null) {
                return;
            }

            if (mItems == null) {
                // With no list yet, the passed list itself becomes the backing list. Later
                // appends, inserts and deletes then change the caller's list object too.
                setList(list);
            } else if (inTop) {
                mItems.addAll(0, list);
                notifyItemRangeInserted(0, list.size());
            } else {
                // The old size is taken before addAll, since it is the index of the first new row.
                // With 20 rows and 20 appended, rows 20 to 39 are reported as inserted.
                int curSize = mItems.size();
                mItems.addAll(list);
                notifyItemRangeInserted(curSize, list.size());
            }
        }

        /**
         * Add these items at the selected position
         *
         * @param list          the items to add
         * @param inTop         false -> insert end of the list, true -> insert at selectedPos
         * @param selectedPos   the position in the list
         */
        public void appendList(List<T> list, boolean inTop, int selectedPos) {
            // With no list yet, the passed list is adopted as is and selectedPos is ignored.
            if (mItems == null) {
                mItems = list;
                notifyDataSetChanged();
            } else if (inTop) {
                // inTop here means insert at selectedPos rather than at index 0. selectedPos must
                // lie between 0 and the current size.
                mItems.addAll(selectedPos, list);
                notifyItemRangeInserted(selectedPos, list.size());
            } else {
                int curSize = mItems.size();
                mItems.addAll(list);
                notifyItemRangeInserted(curSize, list.size());
            }
        }

        public void updateItems(List<T> list) {
            // Lists of equal size are compared item by item with equals, and the view is left
            // untouched when all match. Any difference, or a size change, swaps in the new list
            // and refreshes everything.
            if (mItems != null && list.size() == mItems.size()) {
                boolean updateNecessary = false;
                for (int i = 0; i < mItems.size(); i++) {
                    if (!mItems.get(i).equals(list.get(i))) {
                        updateNecessary = true;
                        break;
                    }
                }
                if (updateNecessary) {
                    mItems = list;
                    notifyDataSetChanged();
                }
            } else {
                mItems = list;
                notifyDataSetChanged();
            }
        }

        /**
         * Use with care, as it iterates all items
         *
         * @param elem   new values
         * @param itemId element's stable id
         */
        public void updateItem(T elem, int itemId) {
            if (mItems == null) {
                return;
            }
            // Without stable ids getItemId gives no usable id, so the call is silently a no-op.
            // Only the first row whose id matches is replaced.
            if (!hasStableIds()) {
                return;
            }
            for (int i = 0; i < mItems.size(); i++) {
                if (getItemId(i) == itemId) {
                    mItems.set(i, elem);
                    notifyItemChanged(i);
                    break;
                }

            }
        }

        /**
         * Use with care, as it iterates all items
         *
         * @param elem new values
         */
        public void updateItem(T elem) {
            if (mItems == null) {
                return;
            }
            for (int i = 0; i < mItems.size(); i++) {
                // The row to replace is chosen by equals, so the item's equals decides which row
                // is refreshed. Only the first match is updated.
                if (mItems.get(i).equals(elem)) {
                    mItems.set(i, elem);
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        /**
         * Use with care, as it iterates all items
         *
         * @param itemId element's stable id
         */
        public void deleteItem(int itemId) {
            // This does nothing unless stable ids are enabled. Only the first row with a matching
            // id is removed.
            if (!hasStableIds()) {
                return;
            }
            if(mItems == null){
                return;
            }
            for (int i = 0; i < mItems.size(); i++) {
                if (getItemId(i) == itemId) {
                    mItems.remove(i);
                    notifyItemRemoved(i);
                    break;
                }
            }
        }

        /**
         * @param itemPos element's position
         */
        public void deleteItemByPos(int itemPos) {

            if (mItems == null) {
                return;
            }
            if (itemPos >= 0) {
                mItems.remove(itemPos);
                notifyItemRemoved(itemPos);
            }
        }


        public void deleteItems(boolean notify) {
            if (mItems == null) {
                return;
            }
            // The size is captured before clear because the removed range needs it. With notify
            // false the adapter is not told, and the caller has to notify before the next layout.
            int oldSize = mItems.size();
            mItems.clear();
            if (notify) {
                notifyItemRangeRemoved(0, oldSize);
            }
        }

        /**
         * Insert the items at the defined position
         *
         * @param list  items to add
         * @param start index where to insert
         */
        public void insertList(List<T> list, int start) {
            // With no list yet, the passed list is adopted as is and start is ignored.
            if (mItems == null) {
                mItems = list;
                notifyDataSetChanged();
            } else {
                mItems.addAll(start, list);
                notifyItemRangeInserted(start, list.size());
                notifyItemChanged(0);
            }
        }

        /**
         * Use with care, as it iterates all items
         *
         * @param id item's stable id
         * @return the item with this id, or null
         */
        public T getItemById(long id) {
            if (mItems == null) {
                return null;
            }
            for (int i = 0; i < mItems.size(); i++) {
                if (getItemId(i) == id) {
                    return mItems.get(i);
                }

            }
            return null;
        }

        public T getItemByPos(int position){
            // Negative positions and a missing list give null.
            return position >= 0 && mItems != null? mItems.get(position): null;
        }

        public boolean isEmpty() {
            return mItems == null || mItems.isEmpty();
        }

        public List<T> getItems() {
            return mItems;
        }

        public void clear() {
            clear(true);
        }

        protected View.OnClickListener getCallback(final RecyclerView.ViewHolder holder) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCallback != null) {
                        // getAdapterPosition is negative while the holder has no adapter position,
                        // for example during removal. Such clicks are ignored.
                        int position = holder.getAdapterPosition();
                        if (position >= 0 && !Empty.is(getItems())) {
                            mCallback.onRecyclerItemClicked(getItemByPos(position), position, v);
                        }//if
                    }//if
                }//onClick
            };
        }

        public int size() {
            return getItemCount();
        }

        public void clear(boolean notify) {
            if (mItems != null) {
                // The old size is read before clearing so the removal range covers every former
                // row.
                int oldSize = mItems.size();
                mItems.clear();
                if (notify) {
                    notifyItemRangeRemoved(0, oldSize);
                }//if
            }//if
        }

        /**
         * Get current Business Object
         *
         * @param holder the ViewHolder
         * @return the item if found, otherwise null
         */
        public T getCurrentItem(RecyclerView.ViewHolder holder) {
            if (Empty.is(mItems)) {
                return null;
            }

            int position = holder.getAdapterPosition();
            // Positions outside 0 to size - 1 give null rather than an exception.
            if(position < 0 || position > mItems.size()-1){
                return null;
            }
            return mItems.get(position);
        }

        protected void setText(TextView txt, String msg){
            // Null or empty text hides the view with GONE, so it also takes no space in the
            // layout.
            if(Empty.is(msg )){
                txt.setVisibility(View.GONE);
            }
            else{
                txt.setVisibility(View.VISIBLE);
                txt.setText(msg);
            }
        }

        public void updateItemInPos(int position, T o) {

            if(Empty.is(mItems)){
                return;
            }
            // Positions past the last index are ignored.
            if(mItems.size()-1 < position ){
                return;
            }

            mItems.set(position, o);
            notifyItemChanged(position);
        }
    }

    public static class HorizontalItemDecoration extends RecyclerView.ItemDecoration {
        private Drawable mDivider;

        public HorizontalItemDecoration(Context context) {
            mDivider = ContextCompat.getDrawable(context, R.drawable.line_divider);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // When the divider drawable cannot be loaded, no offset is reserved and nothing is
            // drawn.
            if(mDivider == null) return;
            int position = parent.getChildAdapterPosition(view);
            // No gap goes above the first adapter row or above views without an adapter position.
            // That way lines only appear between rows.
            if (position == RecyclerView.NO_POSITION || position == 0) {
                return;
            }
            // The gap above each row equals the divider's intrinsic height; onDrawOver paints into
            // it.
            outRect.top = mDivider.getIntrinsicHeight();
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            if(mDivider == null) {
                super.onDrawOver(c, parent, state);
                return;
            }
            int childCount = parent.getChildCount();
            int dividerHeight = mDivider.getIntrinsicHeight();
            int dividerLeft = parent.getPaddingLeft();
            int dividerRight = parent.getWidth() - parent.getPaddingRight();

            // For each child view (item) in the RecyclerView...
            for (int i = 0; i < childCount; i++) {
                View item = parent.getChildAt(i);
                if (i == 0 && parent.getChildAdapterPosition(item) <= 0) {
                    continue;
                }
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) item.getLayoutParams();
                // Get the top y-coordinate for the item and adjust to work with top margin
                int dividerTop = item.getTop() - params.topMargin - dividerHeight;
                // Set the bounds for the divider mDrawable,
                // defining coordinates for the divider's location
                mDivider.setBounds(dividerLeft, dividerTop, dividerRight, dividerTop + dividerHeight);
                // Draw the divider mDrawable at the defined location/position
                mDivider.draw(c);
            }
        }
    }
}
