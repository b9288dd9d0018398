/*
 * Spinner that shows a hint row at index 0 and reports a selection each time a position is set,
 * even when it repeats the current one. setItems inserts a placeholder object at the front of the
 * caller's list and hands that same list to the private adapter, which renders the placeholder
 * with the hint text and hint colors. The first touch sets isSelectedByUser, which shifts the
 * adapter's row-to-index mapping by one so the hint row drops out, and also turns on the callback
 * in setSelection. Calling setItems again clears the flag, so the hint shows until the next touch.
 */
package de.belvirel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.belvirel.R;

import java.util.ArrayList;
import java.util.List;

public class MySpinner<T> extends Spinner {

    /**
     * Holds the list passed to setItems, and the spinner reads its size directly to decide whether
     * any real items exist.
     */
    private SpinnerAdapter<T> adapter;
    /**
     * Not registered through setOnItemSelectedListener; it is only invoked from setSelection
     * below.
     */
    private ItemSelectedListener<T> listener;
    /**
     * False after each setItems call and true from the first touch on; getView and setSelection
     * both branch on it.
     */
    private boolean isSelectedByUser;

    public MySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        adapter = new SpinnerAdapter<>(context);
        adapter.setResource(R.layout.view_spinner_item);
        adapter.setHasHint(true);
        adapter.setInflater(LayoutInflater.from(context));

        // Returning false leaves the touch unconsumed, so the spinner still handles it as usual.
        setOnTouchListener((v, event) -> {
            if (!isSelectedByUser) {
                isSelectedByUser = true;
            }
            return false;
        });
        setItems(new ArrayList<>());
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        // Skipped before any touch and while only the placeholder is present (size 1), so the
        // setSelection(0) in setItems never reports. The position is shifted by one to match
        // getView: after a touch, row 1 of [hint, a, b, c] shows b at index 2, and the listener
        // receives 2, which resolves to b.
        if (listener != null && isSelectedByUser && adapter.mObjects.size() > 1) {
            listener.onItemSelected(this, null, position + 1, 0);
        }
    }

    public void setOnItemSelectedEvenIfUnchangedListener(ItemSelectedListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Turns the view callback into a typed one: subclasses override onItemSelected(T) and receive
     * the item looked up at the reported position.
     */
    public static class ItemSelectedListener<T> implements OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Object item = parent.getItemAtPosition(position);
            onItemSelected((T) item);
        }

        /**
         * Does nothing by default; override it to handle the selected item.
         */
        public void onItemSelected(T poi) { }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }
    }

    /**
     * Null input leaves the current items in place. The caller's list is changed in place, gaining
     * the placeholder at index 0, and the adapter keeps it by reference.
     */
    public void setItems(ArrayList<T> objects) {

        if (objects == null) return;

        // add hint item
        objects.add(0, (T) new Object());

        // Cleared before the adapter is set, so rows start with the hint and the setSelection(0)
        // below does not reach the listener.
        this.isSelectedByUser = false;
        adapter.setObjects(objects);
        setAdapter(adapter);
        setSelection(0);
    }

    public void setHint(String string) {
        adapter.setHint(string);
    }

    /**
     * Adapter over a list whose index 0 is the hint placeholder; it takes row text from toString
     * and colors the hint row apart from real items.
     */
    private class SpinnerAdapter<TT> extends BaseAdapter {

        /**
         * Guards add and clear, and notifyDataSetChanged runs only after the lock is released.
         */
        private final Object mLock = new Object();
        private int mResource;
        private int mDropDownResource;
        /**
         * Zero means the inflated row itself is the TextView; any other value names a TextView
         * inside the row.
         */
        private int mFieldId = 0;

        private boolean hasHint;

        private LayoutInflater mInflater;

        private List<TT> mObjects;

        private int textColorHint;
        private int bgColorHint;
        private int textColor;
        private int bgColor;

        private String hintText;

        /**
         * Colors and the default hint text are read once from resources here, and setHint can
         * replace the text later.
         */
        public SpinnerAdapter(Context context) {
            this.textColorHint = ContextCompat.getColor(context, R.color.spinner_text_first);
            this.bgColorHint = ContextCompat.getColor(context, R.color.spinner_background_first);
            this.textColor = ContextCompat.getColor(context, R.color.spinner_text_normal);
            this.bgColor = ContextCompat.getColor(context, R.color.spinner_background_normal);
            this.hintText = context.getString(R.string.poi_select_one);
        }

        public void add(TT object) {
            synchronized (mLock) {
                mObjects.add(object);
            }
            notifyDataSetChanged();
        }

        public void clear() {
            synchronized (mLock) {
                mObjects.clear();
            }
            notifyDataSetChanged();
        }

        public void setFieldId(int id) {
            mFieldId = id;
        }

        public void setHasHint(boolean hasHint) {
            this.hasHint = hasHint;
        }

        public TT getItem(int position) {
            return mObjects.get(position);
        }

        /**
         * Index 0 always shows hintText instead of the placeholder's toString.
         */
        public String getItemRepresentation(int position) {
            if (position == 0) {
                return hintText;
            }

            return this.mObjects.get(position).toString();
        }

        public String getItemRepresentationDropDown(int position) {
            return this.mObjects.get(position).toString();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * With hasHint set, the placeholder is not counted, so [hint, a, b, c] gives 3 rows. A
         * list holding only the placeholder still yields 1, which keeps the hint row visible.
         */
        @Override
        public int getCount() {
            int count = mObjects.size();
            if (count == 1) {
                return 1;
            } else {
                return hasHint ? count - 1 : count;
            }
        }

        public void setResource(int resource) {
            mResource = resource;
        }

        public void setInflater(LayoutInflater mInflater) {
            this.mInflater = mInflater;
        }

        public void setObjects(List<TT> objects) {
            this.mObjects = objects;
        }

        public void setDropDownViewResource(int resource) {
            this.mDropDownResource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Before the first touch, rows map straight to list indexes, so row 0 is the hint.
            // Afterwards, if real items exist, row p shows index p+1: with 3 real items, row 2
            // shows the last one at index 3.
            int index = isSelectedByUser && mObjects.size() > 1 ? position + 1 : position;
            View view = createViewFromResource(mInflater, index, convertView, parent, mResource);

            TextView textView = view.findViewById(R.id.spinner_item_text);
            // Index 0 gets the hint colors and every other index gets the normal ones, which also
            // resets the colors on recycled rows.
            if (index == 0) {
                textView.setTextColor(this.textColorHint);
                textView.setBackgroundColor(bgColorHint);
            } else {
                textView.setTextColor(this.textColor);
                textView.setBackgroundColor(bgColor);
            }

            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            // Drop-down rows use the same layout, index mapping and colors as the closed spinner.
            return getView(position, convertView, parent);
        }

        /**
         * Reuses convertView when one is given, otherwise inflates the resource without attaching
         * it to parent, then sets the text for the given list index.
         */
        private View createViewFromResource(LayoutInflater inflater, int position, View convertView, ViewGroup parent,
                                            int resource) {
            View view;
            TextView text;

            if (convertView == null) {
                view = inflater.inflate(resource, parent, false);
            } else {
                view = convertView;
            }

            try {
                if (mFieldId == 0) {
                    //  If no custom field is assigned, assume the whole resource is a TextView
                    text = (TextView) view;
                } else {
                    //  Otherwise, find the TextView field within the layout
                    text = (TextView) view.findViewById(mFieldId);
                }
            } catch (ClassCastException e) {
                // A row, or mFieldId view, that is not a TextView ends here with an
                // IllegalStateException that wraps the cast failure.
                Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
                throw new IllegalStateException(
                        "ArrayAdapter requires the resource ID to be a TextView", e);
            }

            text.setText(getItemRepresentation(position));

            return view;
        }

        /**
         * Works like createViewFromResource but shows toString for every index, including the
         * placeholder at 0.
         */
        private View createViewFromResourceDropDown(LayoutInflater inflater, int position, View convertView, ViewGroup parent,
                                            int resource) {
            View view;
            TextView text;

            if (convertView == null) {
                view = inflater.inflate(resource, parent, false);
            } else {
                view = convertView;
            }

            try {
                if (mFieldId == 0) {
                    //  If no custom field is assigned, assume the whole resource is a TextView
                    text = (TextView) view;
                } else {
                    //  Otherwise, find the TextView field within the layout
                    text = (TextView) view.findViewById(mFieldId);
                }
            } catch (ClassCastException e) {
                Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
                throw new IllegalStateException(
                        "ArrayAdapter requires the resource ID to be a TextView", e);
            }

            text.setText(getItemRepresentationDropDown(position));

            return view;
        }

        /**
         * Returns the list index, which counts the placeholder, or -1 when the object is absent.
         */
        public int getPosition(TT stop) {
            return mObjects.indexOf(stop);
        }

        public void setHint(String string) {
            this.hintText = string;
        }
    }
}
