/*
 * Finds the views of a CacheListActivity layout, stores them in the activity's fields, and
 * attaches click handlers to five of them; unbind undoes all of this. The constructor looks up
 * each view by resource id under a root view. That root is either passed in or is the activity
 * window's decor view. Clickable views are also kept in this object's own fields so their
 * listeners can be detached later. Call unbind at most once: it clears the target reference first,
 * then nulls the activity's fields and removes the listeners, and a second call throws.
 */
package de.belvirel.ui.cache;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.belvirel.R;

public class CacheListActivity_ViewBinding implements Unbinder {
    /**
     * Set until unbind runs; null afterwards is how unbind tells that the bindings are already
     * cleared.
     */
    private CacheListActivity target;

    /**
     * The clickable views are held here, not only on the target, because logcat and
     * debug_rfid_test have no target field, so unbind can only reach them through these
     * references.
     */
    private View view7f0900ac;

    private View view7f0900ca;

    private View view7f0901bc;

    private View view7f09010d;

    private View view7f0900ad;

    /**
     * Searches the whole window's decor view, so the activity's content view must already be set
     * before this runs, or the required lookups below will fail.
     */
    public CacheListActivity_ViewBinding(CacheListActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public CacheListActivity_ViewBinding(final CacheListActivity target, View source) {
        this.target = target;

        View view;
        // Each findRequired call throws if the id is not found under source, and the quoted
        // description names the missing binding in that error; the AsType form also casts the view
        // to the given class.
        target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
        target.path = Utils.findRequiredViewAsType(source, R.id.path, "field 'path'", TextView.class);
        // Bound as a plain View with no cast, so any view type with this id is accepted; the same
        // holds for root_scroll, clear_logs and disable_dev_admin.
        target.stats = Utils.findRequiredView(source, R.id.stats, "field 'stats'");
        target.type = Utils.findRequiredViewAsType(source, R.id.type, "field 'type'", TextView.class);
        target.size = Utils.findRequiredViewAsType(source, R.id.size, "field 'size'", TextView.class);
        target.type1 = Utils.findRequiredViewAsType(source, R.id.type1, "field 'type1'", TextView.class);
        target.size1 = Utils.findRequiredViewAsType(source, R.id.size1, "field 'size1'", TextView.class);
        target.type2 = Utils.findRequiredViewAsType(source, R.id.type2, "field 'type2'", TextView.class);
        target.size2 = Utils.findRequiredViewAsType(source, R.id.size2, "field 'size2'", TextView.class);
        target.type3 = Utils.findRequiredViewAsType(source, R.id.type3, "field 'type3'", TextView.class);
        target.size3 = Utils.findRequiredViewAsType(source, R.id.size3, "field 'size3'", TextView.class);
        target.type4 = Utils.findRequiredViewAsType(source, R.id.type4, "field 'type4'", TextView.class);
        target.size4 = Utils.findRequiredViewAsType(source, R.id.size4, "field 'size4'", TextView.class);
        target.type5 = Utils.findRequiredViewAsType(source, R.id.type5, "field 'type5'", TextView.class);
        target.size5 = Utils.findRequiredViewAsType(source, R.id.size5, "field 'size5'", TextView.class);
        target.type6 = Utils.findRequiredViewAsType(source, R.id.type6, "field 'type6'", TextView.class);
        target.size6 = Utils.findRequiredViewAsType(source, R.id.size6, "field 'size6'", TextView.class);
        target.type7 = Utils.findRequiredViewAsType(source, R.id.type7, "field 'type7'", TextView.class);
        target.size7 = Utils.findRequiredViewAsType(source, R.id.size7, "field 'size7'", TextView.class);
        target.total = Utils.findRequiredViewAsType(source, R.id.total, "field 'total'", TextView.class);
        target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", ProgressBar.class);
        target.logcat_text = Utils.findRequiredViewAsType(source, R.id.logcat_text, "field 'logcat_text'", TextView.class);
        target.root_scroll = Utils.findRequiredView(source, R.id.root_scroll, "field 'root_scroll'");
        target.log_rv = Utils.findRequiredViewAsType(source, R.id.log_rv, "field 'log_rv'", RecyclerView.class);
        // One lookup serves both the field and the click handler, so the description names both.
        view = Utils.findRequiredView(source, R.id.debug_rfid, "field 'debug_rfid' and method 'onDebugRfid'");
        target.debug_rfid = view;
        view7f0900ac = view;
        // The debouncing listener drops further clicks until it re-enables itself, so a quick
        // double tap calls onDebugRfid once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onDebugRfid();
            }
        });
        // Only stored, with no listener here, so any click handling for clear_logs is set
        // elsewhere.
        target.clear_logs = Utils.findRequiredView(source, R.id.clear_logs, "field 'clear_logs'");
        target.autoscroll = Utils.findRequiredViewAsType(source, R.id.autoscroll, "field 'autoscroll'", CheckBox.class);
        view = Utils.findRequiredView(source, R.id.estimate, "field 'estimate' and method 'onEstimate'");
        target.estimate = view;
        view7f0900ca = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onEstimate();
            }
        });
        view = Utils.findRequiredView(source, R.id.stop_relay, "field 'stop_relay' and method 'stopRelay'");
        target.stop_relay = view;
        view7f0901bc = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.stopRelay();
            }
        });
        target.disable_dev_admin = Utils.findRequiredView(source, R.id.disable_dev_admin, "field 'disable_dev_admin'");
        target.logcat_to_file = Utils.findRequiredViewAsType(source, R.id.logcat_to_file, "field 'logcat_to_file'", CheckBox.class);
        // Bound only for its click handler; the activity gets no field for this view.
        view = Utils.findRequiredView(source, R.id.logcat, "method 'onLogcat'");
        view7f09010d = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onLogcat();
            }
        });
        view = Utils.findRequiredView(source, R.id.debug_rfid_test, "method 'onDebugRfidTest'");
        view7f0900ad = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onDebugRfidTest();
            }
        });
    }

    @Override
    public void unbind() {
        // The reference is read into a local and the field cleared before any other work, so a
        // repeated call fails fast with the exception instead of clearing fields twice.
        CacheListActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling every field releases the views, so the activity no longer holds on to a layout
        // it has torn down.
        target.title = null;
        target.path = null;
        target.stats = null;
        target.type = null;
        target.size = null;
        target.type1 = null;
        target.size1 = null;
        target.type2 = null;
        target.size2 = null;
        target.type3 = null;
        target.size3 = null;
        target.type4 = null;
        target.size4 = null;
        target.type5 = null;
        target.size5 = null;
        target.type6 = null;
        target.size6 = null;
        target.type7 = null;
        target.size7 = null;
        target.total = null;
        target.progress = null;
        target.logcat_text = null;
        target.root_scroll = null;
        target.log_rv = null;
        target.debug_rfid = null;
        target.clear_logs = null;
        target.autoscroll = null;
        target.estimate = null;
        target.stop_relay = null;
        target.disable_dev_admin = null;
        target.logcat_to_file = null;

        // The anonymous listeners capture target, so removing them stops these views from keeping
        // the activity reachable; each clickable view is cleared this way.
        view7f0900ac.setOnClickListener(null);
        view7f0900ac = null;
        view7f0900ca.setOnClickListener(null);
        view7f0900ca = null;
        view7f0901bc.setOnClickListener(null);
        view7f0901bc = null;
        view7f09010d.setOnClickListener(null);
        view7f09010d = null;
        view7f0900ad.setOnClickListener(null);
        view7f0900ad = null;
    }
}
