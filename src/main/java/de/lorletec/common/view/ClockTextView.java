/*
 * Shows the current date and/or time as text, with an optional prefix, and keeps it current while
 * the view is attached. Formats, prefix and show flags are read from layout attributes in init.
 * Attaching registers a broadcast receiver for minute ticks, clock changes and time-zone changes.
 * Each broadcast, or a return to visibility, rebuilds the text through onTimeChanged, which
 * formats the shared Calendar and hands the result to setTime. Attach and detach are paired
 * through the registration flag.
 */
package de.lorletec.common.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.util.AttributeSet;

import de.lorletec.common.R;
import de.lorletec.common.utils.Empty;

import java.util.Calendar;
import java.util.TimeZone;

public class ClockTextView extends TextViewPercentage {

    /**
     * Calendar reused for every refresh and carrying the zone used for formatting; it is only
     * replaced on attach or when the time zone changes.
     */
    private Calendar mTime;

    private String mDateFormat;
    private String mTimeFormat;

    private boolean mShowDate;
    private boolean mShowTime;

    private String mPrefix;

    /**
     * True between registering in onAttachedToWindow and unregistering in onDetachedFromWindow, so
     * neither call is made twice in a row.
     */
    private boolean mRegistered;

    public ClockTextView(Context context) {
        super(context);
        init(context, null);
    }

    public ClockTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init(context, attrs);
    }

    public ClockTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.ClockTextView,
                    0, 0);

            try {
                mDateFormat = a.getString(R.styleable.ClockTextView_date_format);
                if (Empty.is(mDateFormat)) {
                    mDateFormat = "d.M.yyyy";
                }
                mTimeFormat = a.getString(R.styleable.ClockTextView_time_format);
                if (Empty.is(mTimeFormat)) {
                    mTimeFormat = "HH:mm";
                }

                // A resource reference wins over a literal string; getResourceId returns 0 when
                // the attribute is absent or holds plain text, and then getString is used instead.
                int prefixRes = a.getResourceId(R.styleable.ClockTextView_ctv_prefix, 0);
                if (prefixRes == 0) {
                    mPrefix = a.getString(R.styleable.ClockTextView_ctv_prefix);
                } else {
                    mPrefix = context.getString(prefixRes);
                }

                // An empty prefix is stored as null so setTime skips the concatenation.
                if (mPrefix != null && mPrefix.isEmpty()) {
                    mPrefix = null;
                }

                mShowDate = a.getBoolean(R.styleable.ClockTextView_show_date, true);
                mShowTime = a.getBoolean(R.styleable.ClockTextView_show_time, true);
            } finally {
                a.recycle();
            }
        }

        createTime(null);

        onTimeChanged();
    }

    private void createTime(String timeZone) {
        if (timeZone != null) {
            mTime = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        } else {
            mTime = Calendar.getInstance();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mRegistered) {
            mRegistered = true;
            registerReceiver();
            // resynch to TZ changes that happened while the window was not attached
            createTime(null);
        }
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        // Refreshes as soon as the view becomes visible, so the shown time does not wait for the
        // next broadcast.
        if (isVisible) {
            onTimeChanged();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (mRegistered) {
            unregisterReceiver();
            mRegistered = false;
        }
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);

        // Passing the view's handler makes onReceive run on that handler's thread, where setText
        // can be called.
        getContext().registerReceiver(mIntentReceiver, filter, null, getHandler());
    }

    private void unregisterReceiver() {
        getContext().unregisterReceiver(mIntentReceiver);
    }

    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A zone change rebuilds the Calendar from the zone ID carried by the broadcast; the
            // other actions only refresh the text with the existing Calendar.
            if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
                String tz = intent.getStringExtra("time-zone");
                createTime(tz);
            }
            onTimeChanged();
        }
    };

    private void onTimeChanged() {
        mTime.setTimeInMillis(System.currentTimeMillis());

        // With both flags set, the text is the date, then " | ", then the time, and only the date
        // part (0 to df.length()) is bold. With only the time flag set, the time is shown alone.
        // In every other case, including both flags false, the date is shown alone.
        if (mShowDate && mShowTime) {
            CharSequence df = DateFormat.format(mDateFormat, mTime);
            CharSequence tf = DateFormat.format(mTimeFormat, mTime);
            String timeStr = String.format("%s | %s", df, tf);
            SpannableString ss = new SpannableString(timeStr);
            ss.setSpan(new StyleSpan(Typeface.BOLD), 0 , df.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            setTime(ss);
        } else if (mShowTime) {
            setTime(DateFormat.format(mTimeFormat, mTime));
        } else {
            setTime(DateFormat.format(mDateFormat, mTime));
        }
    }

    private void setTime(CharSequence seq) {
        if (mPrefix != null) {
            // The prefix is joined without a separator, so any spacing must be part of the prefix
            // value itself.
            setText(mPrefix + seq);
        } else {
            setText(seq);
        }
    }
}
