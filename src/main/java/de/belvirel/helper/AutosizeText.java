package de.belvirel.helper;

import android.graphics.Paint;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.lorletec.common.utils.Empty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Verkleinert (je nach gegebener Textgröße für die Textviews)
 * die Textgröße für alle gegebenen TextViews.
 * <p>
 * To use this class, make it a class member
 * like this:
 * <pre><code>
 * public class BaseFragment extends Fragment {
 * protected AutosizeText autosizeText;
 * <p>&nbsp;</p>
 *  {@code @}Override
 *   protected void onSetupView() {
 *       ...
 *       autosizeText = new AutosizeText(mainRoot);
 *  }
 * }
 * </code></pre>
 */

public class AutosizeText {

    private static final boolean DEBUG = false;
    private static final String TAG = "DBG.AutosizeText";

    /**
     * Views waiting for a parent width, keyed by size percent. Filled only while parentWidthPx is
     * 0 and emptied by setFontSizes.
     */
    private HashMap<Float, ArrayList<TextView>> textViews;
    public float parentWidthPx;
    /**
     * Shared state for setSameMinFontSizesInt and Int2: the running minimum in pixels, the count
     * of views still to report, and all views to update.
     */
    private float textViewsMinFont;
    private int textViewsTotal;
    private TextView[] textViewsArray;

    public AutosizeText() {
    }

    /**
     * Creates the Autosize and initializes it with the parent (container) of the TextViews
     *
     * @param parent the parent {@link ViewGroup}
     * @see #setParent(ViewGroup)
     */
    public AutosizeText(ViewGroup parent) {
        setParent(parent);
    }

    /**
     * Sets the parent (container) of the TextViews
     *
     * @param parent the parent {@link ViewGroup}
     */
    public void setParent(final ViewGroup parent) {
        this.parentWidthPx = parent.getWidth();
        // getWidth() is 0 before the first layout pass, so the width is then taken from layout
        // events instead.
        if (this.parentWidthPx == 0) {
            // if width not available yet
            // wait for layout-events
            parent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (view == null) {
                        return;
                    }
                    int width = right - left;
                    float tmp = width;
                    // Only a positive, changed width triggers resizing. The listener stays
                    // attached, so a later width change only resizes views queued since the last
                    // flush.
                    if (tmp != parentWidthPx && width > 0) {
                        parentWidthPx = tmp;
                        setFontSizes();
                    }
                }
            });
        }
    }

    /**
     * Applies the queued sizes at the current width, then clears the queue so each queued view is
     * sized once.
     */
    private void setFontSizes() {
        if (Empty.is(this.textViews)) {
            return;
        }
        for (Map.Entry<Float, ArrayList<TextView>> entry : this.textViews.entrySet()) {
            float sizePx = getPercentOfParentPx(entry.getKey());
            for (TextView textView : entry.getValue()) {
                setTextSize(textView, sizePx);
            }
        }
        this.textViews.clear();
    }

    /**
     * Sets the text view font size to the specified size. The size is specified as a percent of the
     * Autosize root view (container or parent) width.
     *
     * @param sizePct   a factor ranging from [0 ... 100]
     * @param textViews the textviews to resize
     */
    public void setFontSize(float sizePct, TextView... textViews) {
        // Without a width, views are queued per percent. Repeated calls append, so the same view
        // can be listed more than once.
        if (this.parentWidthPx == 0) {
            // if width not available yet

            // init map if needed
            if (this.textViews == null) {
                this.textViews = new HashMap<>();
            }

            // retrieve or create list and add "new" entries
            ArrayList<TextView> tvs = this.textViews.get(sizePct);
            if (tvs == null) {
                tvs = new ArrayList<>();
            }
            tvs.addAll(Arrays.asList(textViews));

            // put back into the map
            this.textViews.put(sizePct, tvs);

        } else {
            // For example, a 1080 px parent at sizePct 5 gives 54 px.
            float sizePx = getPercentOfParentPx(sizePct);
            for (TextView textView : textViews) {
                setTextSize(textView, sizePx);
            }
        }

    }

    /**
     * Sets the text size of a TextView in pixels.
     *
     * @param textView the TextView to format
     * @param sizePx   the size in pixels appropriate for this view
     */
    private void setTextSize(TextView textView, float sizePx) {
        // COMPLEX_UNIT_PX takes the value as raw pixels, without sp scaling.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
    }

    private float getPercentOfParentPx(float sizePct) {
        return parentWidthPx * sizePct / 100.f;
    }

    /**
     * Helfer der schaut, ob eine TextView eine fitting font size bekommen hat und übernimmt
     * die Werte in die anderen TextViews
     */
    private void setSameMinFontSizesInt(final TextView... textViews) {

        // Resets the shared state on each call. Each view reports once; only when the last view
        // finds its fit are all views set to the smallest fitting size.
        this.textViewsArray = textViews;
        this.textViewsTotal = textViews.length;
        this.textViewsMinFont = Float.MAX_VALUE;

        for (TextView tv : textViews) {
            tv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // One-shot: the listener removes itself, so the resize it causes does not
                    // trigger another measurement.
                    v.removeOnLayoutChangeListener(this);

                    final TextView tv = (TextView) v;
                    // Content width: view bounds minus start and end padding.
                    final int w = right - left - tv.getPaddingStart() - tv.getPaddingEnd();

                    final String text = tv.getText().toString();
                    // Paint objects have state and are geared towards a particular text size
                    final TextPaint originalPaint = tv.getPaint();
                    // Measures on a copy so the view's own paint keeps its size while sizes are
                    // tried.
                    Paint workingPaint = new TextPaint(originalPaint);
                    workingPaint.set(originalPaint);

                    // start with the original paint
                    float size = tv.getTextSize();
                    // Steps down 1 px at a time from the current size. If no size above 0 fits,
                    // this view never reports, textViewsTotal stays above 0 and no view is
                    // resized.
                    while (size > 0) {

                        float width = workingPaint.measureText(text);

                        // Only strictly narrower than the content width counts as fitting.
                        if (width < w) {

                            textViewsMinFont = Math.min(textViewsMinFont, size);

                            textViewsTotal--;
                            if (textViewsTotal <= 0) {
                                for (TextView tv2 : textViewsArray) {
                                    setTextSize(tv2, textViewsMinFont);
                                }
                                // Clears the array reference once all views have been sized.
                                textViewsArray = null;
                            }

                            // not need for further iterations -> return
                            return;
                        }

                        // shrink by one pixel and measure again
                        size -= 1;
                        // reset() returns the paint to defaults, so the view's paint is copied
                        // back before the new text size is set.
                        workingPaint.reset();
                        workingPaint.set(originalPaint);
                        workingPaint.setTextSize(size);
                    }
                }
            });
        }
    }

    /**
     * Helfer der schaut, ob eine TextView eine fitting font size bekommen hat und übernimmt
     * die Werte in die anderen TextViews
     */
    private void setSameMinFontSizesInt2(final TextView... textViews) {

        // Unlike the first variant, each new minimum is applied to all views at once rather than
        // after every view has reported.
        this.textViewsArray = textViews;
        this.textViewsTotal = textViews.length;
        this.textViewsMinFont = Float.MAX_VALUE;

        for (TextView tv : textViews) {
            tv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);

                    final TextView tv = (TextView) v;
                    final int w = right - left - tv.getPaddingStart() - tv.getPaddingEnd();
                    // Content height, compared against the font's full line extent.
                    final int h = bottom - top - tv.getPaddingTop() - tv.getPaddingBottom();

                    final String text = tv.getText().toString();
                    // Paint objects have state and are geared towards a particular text size
                    final TextPaint originalPaint = tv.getPaint();
                    Paint workingPaint = new TextPaint(originalPaint);
                    workingPaint.set(originalPaint);

                    boolean smallEnoughW = false;
                    boolean smallEnoughH = false;

                    // start with the original paint
                    float size = tv.getTextSize();
                    while (size > 0) {

                        float width = workingPaint.measureText(text);

                        // Width and height are tested separately. Each flag latches the first time
                        // its test passes, and the loop ends once both have passed.
                        if (!smallEnoughW && width < w) {

                            if (textViewsMinFont > size) {
                                textViewsMinFont = size;

                                for (TextView tv2 : textViewsArray) {
                                    setTextSize(tv2, textViewsMinFont);
                                }
                            }
                            smallEnoughW = true;
                        }

                        // calculate the height of the text
                        float textHeight = getTextHeight(workingPaint);

                        if (!smallEnoughH && textHeight < h) {

                            if (textViewsMinFont > size) {
                                textViewsMinFont = size;
                                for (TextView tv2 : textViewsArray) {
                                    setTextSize(tv2, textViewsMinFont);
                                }
                            }

                            smallEnoughH = true;

                        }
                        if (smallEnoughW && smallEnoughH) {
                            // not need for further iterations -> return
                            return;
                        }

                        // shrink by one pixel and measure again
                        size -= 1;
                        // Without a reset, the copied typeface and flags stay in effect while the
                        // size shrinks.
                        workingPaint.setTextSize(size);
                    }
                }
            });
        }
    }

    private float getTextHeight(Paint workingPaint) {
        // bottom minus top spans the font's extreme glyph extents, so it is at least ascent plus
        // descent.
        Paint.FontMetrics metrics = workingPaint.getFontMetrics();

        // Calculate the height of text
        return metrics.bottom - metrics.top;
    }

    /**
     * After layout, sets all given <code>textViews</code> to the same font size: the smallest of
     * the sizes at which each text fits the available width of its view.
     *
     * @param textViews the text views to reformat
     */
    public static void setMaxFontSizes(TextView... textViews) {
        // A fresh instance per call keeps each group's counter and minimum separate from other
        // groups.
        AutosizeText a = new AutosizeText();
        a.setSameMinFontSizesInt(textViews);
    }

    /**
     * After layout, shrinks all given <code>textViews</code> to the same font size so that the
     * text fits the available width and height of the views.
     *
     * @param textViews the text views to reformat
     */
    public static void setMaxFontSizes2(TextView... textViews) {
        AutosizeText a = new AutosizeText();
        a.setSameMinFontSizesInt2(textViews);
    }
}
