/*
 * Shows up to twenty lines of text in an overlay that is inflated from a layout and attached over
 * the activity's whole window. Each call to add posts the work to the UI thread, which fills the
 * next free text slot, or, once all twenty are in use, scrolls every text up by one slot and
 * writes the new text into the last one. The slot counter is read and changed only inside those
 * posted runnables, so all calls are applied in the order they were posted. After release, further
 * calls to add do nothing.
 */
package de.lorletec.common.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import de.lorletec.common.R;

public class Debug {

    /**
     * Set to null by release; add checks this first, so a released instance ignores new messages.
     */
    private Activity activity;
    private View root;
    /**
     * Twenty slots in display order: message1 holds the oldest text and message20 the newest once
     * the overlay is full.
     */
    private TextView message1, message2, message3, message4, message5;
    private TextView message6, message7, message8, message9, message10;
    private TextView message11, message12, message13, message14, message15;
    private TextView message16, message17, message18, message19, message20;
    /**
     * Number of slots filled so far, from 0 to 20 between calls; it is 21 only for the moment an
     * overflowing call runs, and that call sets it back to 20.
     */
    private int pos;

    public Debug(Activity activity) {
        this.activity = activity;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the view has no layout params until addView below supplies
        // wrap-content ones.
        root = inflater.inflate(R.layout.debug_notification, null);
        message1 = (TextView) root.findViewById(R.id.message1);
        message2 = (TextView) root.findViewById(R.id.message2);
        message3 = (TextView) root.findViewById(R.id.message3);
        message4 = (TextView) root.findViewById(R.id.message4);
        message5 = (TextView) root.findViewById(R.id.message5);
        message6 = (TextView) root.findViewById(R.id.message6);
        message7 = (TextView) root.findViewById(R.id.message7);
        message8 = (TextView) root.findViewById(R.id.message8);
        message9 = (TextView) root.findViewById(R.id.message9);
        message10 = (TextView) root.findViewById(R.id.message10);
        message11 = (TextView) root.findViewById(R.id.message11);
        message12 = (TextView) root.findViewById(R.id.message12);
        message13 = (TextView) root.findViewById(R.id.message13);
        message14 = (TextView) root.findViewById(R.id.message14);
        message15 = (TextView) root.findViewById(R.id.message15);
        message16 = (TextView) root.findViewById(R.id.message16);
        message17 = (TextView) root.findViewById(R.id.message17);
        message18 = (TextView) root.findViewById(R.id.message18);
        message19 = (TextView) root.findViewById(R.id.message19);
        message20 = (TextView) root.findViewById(R.id.message20);

        // The decor view is the root of the activity's window, so the overlay sits on top of the
        // activity's content rather than inside one of its layouts.
        ViewGroup vg = (ViewGroup) activity.getWindow().getDecorView();
        // If the window has no valid token the exception is ignored, so construction still
        // completes and add keeps setting text on views that are not attached.
        try {
            vg.addView(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (WindowManager.BadTokenException e) {
            // NOP
        }

        pos = 0;
    }

    public void add(final String text) {
        // A finishing activity is skipped as well as a released one, so no new work is posted to a
        // window that is going away.
        if(activity == null || activity.isFinishing()) {
            return;
        }
        // View changes must run on the UI thread, and running them there also keeps every
        // increment of pos on one thread, so concurrent callers cannot skip or reuse a slot.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pos++;
                if(pos <= 20) {
                    switch (pos) {
                        case 1:
                            // Only the first message makes the overlay root visible; each later
                            // slot becomes visible when it is first filled.
                            root.setVisibility(View.VISIBLE);
                            message1.setVisibility(View.VISIBLE);
                            message1.setText(text);
                            break;
                        case 2:
                            message2.setVisibility(View.VISIBLE);
                            message2.setText(text);
                            break;
                        case 3:
                            message3.setVisibility(View.VISIBLE);
                            message3.setText(text);
                            break;
                        case 4:
                            message4.setVisibility(View.VISIBLE);
                            message4.setText(text);
                            break;
                        case 5:
                            message5.setVisibility(View.VISIBLE);
                            message5.setText(text);
                            break;
                        case 6:
                            message6.setVisibility(View.VISIBLE);
                            message6.setText(text);
                            break;
                        case 7:
                            message7.setVisibility(View.VISIBLE);
                            message7.setText(text);
                            break;
                        case 8:
                            message8.setVisibility(View.VISIBLE);
                            message8.setText(text);
                            break;
                        case 9:
                            message9.setVisibility(View.VISIBLE);
                            message9.setText(text);
                            break;
                        case 10:
                            message10.setVisibility(View.VISIBLE);
                            message10.setText(text);
                            break;
                        case 11:
                            message11.setVisibility(View.VISIBLE);
                            message11.setText(text);
                            break;
                        case 12:
                            message12.setVisibility(View.VISIBLE);
                            message12.setText(text);
                            break;
                        case 13:
                            message13.setVisibility(View.VISIBLE);
                            message13.setText(text);
                            break;
                        case 14:
                            message14.setVisibility(View.VISIBLE);
                            message14.setText(text);
                            break;
                        case 15:
                            message15.setVisibility(View.VISIBLE);
                            message15.setText(text);
                            break;
                        case 16:
                            message16.setVisibility(View.VISIBLE);
                            message16.setText(text);
                            break;
                        case 17:
                            message17.setVisibility(View.VISIBLE);
                            message17.setText(text);
                            break;
                        case 18:
                            message18.setVisibility(View.VISIBLE);
                            message18.setText(text);
                            break;
                        case 19:
                            message19.setVisibility(View.VISIBLE);
                            message19.setText(text);
                            break;
                        case 20:
                            message20.setVisibility(View.VISIBLE);
                            message20.setText(text);
                            break;
                    }
                } else {
                    // Texts are copied from the top down, so each slot reads its lower neighbour
                    // before that neighbour is overwritten; the text in message1 is discarded.
                    // Example: on the 21st call, message1 receives the 2nd text, message19
                    // receives the 20th, and message20 receives the new one.
                    message1.setText(message2.getText());
                    message2.setText(message3.getText());
                    message3.setText(message4.getText());
                    message4.setText(message5.getText());
                    message5.setText(message6.getText());

                    message6.setText(message7.getText());
                    message7.setText(message8.getText());
                    message8.setText(message9.getText());
                    message9.setText(message10.getText());
                    message10.setText(message11.getText());

                    message11.setText(message12.getText());
                    message12.setText(message13.getText());
                    message13.setText(message14.getText());
                    message14.setText(message15.getText());
                    message15.setText(message16.getText());

                    message16.setText(message17.getText());
                    message17.setText(message18.getText());
                    message18.setText(message19.getText());
                    message19.setText(message20.getText());

                    message20.setText(text);

                    // Resetting to 20 makes the next call increment to 21 again, so every call
                    // after the twentieth takes this scrolling path.
                    pos = 20;
                }
            }
        });
    }

    /**
     * Only the references are dropped; the overlay is not removed from the decor view, so texts
     * already shown stay on screen.
     */
    public void release() {
        activity = null;
        root = null;
    }
}
