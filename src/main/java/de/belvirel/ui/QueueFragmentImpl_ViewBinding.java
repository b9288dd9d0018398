/*
 * Connects QueueFragmentImpl's view fields to the views of an inflated layout and disconnects them
 * again. The constructor looks up each field in the given root view, and unbind sets every field
 * to null and can run only once.
 */
package de.belvirel.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.belvirel.R;

public class QueueFragmentImpl_ViewBinding implements Unbinder {
    /**
     * The fragment whose fields are bound; it becomes null once unbind has run.
     */
    private QueueFragmentImpl target;

    @UiThread
    public QueueFragmentImpl_ViewBinding(QueueFragmentImpl target, View source) {
        this.target = target;

        // Optional lookups leave the field null when the layout lacks the view, while required
        // lookups fail with an exception.
        target.subtitle = Utils.findOptionalViewAsType(source, R.id.subtitle, "field 'subtitle'", TextView.class);
        target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
        target.number_title = Utils.findRequiredViewAsType(source, R.id.number_title, "field 'number_title'", TextView.class);
        target.room_title = Utils.findRequiredViewAsType(source, R.id.room_title, "field 'room_title'", TextView.class);
        target.number = Utils.findRequiredViewAsType(source, R.id.number, "field 'number'", TextView.class);
        target.room = Utils.findRequiredViewAsType(source, R.id.room, "field 'room'", TextView.class);
        target.logo = Utils.findRequiredViewAsType(source, R.id.logo, "field 'logo'", ImageView.class);
        target.number1 = Utils.findOptionalViewAsType(source, R.id.number1, "field 'number1'", TextView.class);
        target.room1 = Utils.findOptionalViewAsType(source, R.id.room1, "field 'room1'", TextView.class);
        target.number2 = Utils.findOptionalViewAsType(source, R.id.number2, "field 'number2'", TextView.class);
        target.room2 = Utils.findOptionalViewAsType(source, R.id.room2, "field 'room2'", TextView.class);
        target.number3 = Utils.findOptionalViewAsType(source, R.id.number3, "field 'number3'", TextView.class);
        target.room3 = Utils.findOptionalViewAsType(source, R.id.room3, "field 'room3'", TextView.class);
        target.number4 = Utils.findOptionalViewAsType(source, R.id.number4, "field 'number4'", TextView.class);
        target.room4 = Utils.findOptionalViewAsType(source, R.id.room4, "field 'room4'", TextView.class);
        target.number5 = Utils.findOptionalViewAsType(source, R.id.number5, "field 'number5'", TextView.class);
        target.room5 = Utils.findOptionalViewAsType(source, R.id.room5, "field 'room5'", TextView.class);
        // The background views use a plain findViewById and need no cast because the fields are
        // typed View; a missing view leaves the field null.
        target.number_room_bg = source.findViewById(R.id.number_room_bg);
        target.number_room_bg1 = source.findViewById(R.id.number_room_bg1);
        target.number_room_bg2 = source.findViewById(R.id.number_room_bg2);
        target.number_room_bg3 = source.findViewById(R.id.number_room_bg3);
    }

    /**
     * Overrides must call this method so that the fields still get cleared.
     */
    @Override
    @CallSuper
    public void unbind() {
        QueueFragmentImpl target = this.target;
        // Clearing target first makes a second unbind call throw instead of clearing the fields
        // twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Setting every field to null drops the fragment's references to the old view hierarchy.
        target.subtitle = null;
        target.title = null;
        target.number_title = null;
        target.room_title = null;
        target.number = null;
        target.room = null;
        target.logo = null;
        target.number1 = null;
        target.room1 = null;
        target.number2 = null;
        target.room2 = null;
        target.number3 = null;
        target.room3 = null;
        target.number4 = null;
        target.room4 = null;
        target.number5 = null;
        target.room5 = null;
        target.number_room_bg = null;
        target.number_room_bg1 = null;
        target.number_room_bg2 = null;
        target.number_room_bg3 = null;
    }
}
