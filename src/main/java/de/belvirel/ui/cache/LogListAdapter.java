/*
 * Shows a list of strings through the RecyclerWrapper adapter: each holder looks up its one text
 * view when created, and each bind puts that row's string on it.
 */
package de.belvirel.ui.cache;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.lorletec.common.view.recycler.RecyclerWrapper;

/**
 * Lists the RFID log lines, one text row per line. The row layout must contain
 * android.R.id.text1, as android.R.layout.simple_list_item_1 does.
 */
public class LogListAdapter extends RecyclerWrapper.RecyclerAdapter<String, LogListAdapter.LogsHolder> {

    public LogListAdapter(int layoutItemResId) {
        super(layoutItemResId);
    }

    @Override
    public LogsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // mLayoutItemResId is the layout passed to the constructor.
        return new LogsHolder(parent, mLayoutItemResId);
    }

    @Override
    public void onBindViewHolder(LogsHolder holder, int itemPos, String item) {
        // The line is shown as it is, with no formatting.
        holder.text.setText(item);
    }

    public static class LogsHolder extends RecyclerWrapper.RecyclerViewHolder {
        final TextView text;

        public LogsHolder(ViewGroup parent, int layoutRes) {
            super(parent, layoutRes);
            text = itemView.findViewById(android.R.id.text1);
        }

        /**
         * Takes an already inflated row, for callers that create the row view themselves.
         */
        public LogsHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(android.R.id.text1);
        }
    }
}
