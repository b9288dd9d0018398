/*
 * Loads the stored timer type and five text values into the form, and on the save button checks
 * only the fields that belong to the checked type. Any failed check returns before a single write,
 * so the preferences stay unchanged and the screen stays open with error marks. When the checks
 * pass, the values are written first, then the three type flags, and then the screen closes.
 */
package de.belvirel.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import de.belvirel.R;
import de.belvirel.helper.Preferences;
import de.lorletec.common.view.timer.TimerBase;

/**
 * Edits the timer shown on the player screen: its type, the countdown duration and the interval
 * values. Only the values of the chosen type are checked and stored; the player reads them again
 * when it comes back to the front.
 */
public class TimerSettingsActivity extends AppCompatActivity {

    private Preferences prefs;
    private RadioGroup type;
    private EditText countdown, rounds, intervals, work, rest;

    public static void start(Context context) {
        context.startActivity(new Intent(context, TimerSettingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_settings);
        prefs = Preferences.getInstance(this);

        type = findViewById(R.id.timer_type);
        countdown = findViewById(R.id.timer_countdown_value);
        rounds = findViewById(R.id.timer_interval_rounds);
        intervals = findViewById(R.id.timer_interval_intervals);
        work = findViewById(R.id.timer_interval_work);
        rest = findViewById(R.id.timer_interval_rest);

        // Any stored type other than Countdown or Interval, StopWatch included, checks the
        // stopwatch button.
        switch (prefs.getTimerType()) {
            case Countdown:
                type.check(R.id.timer_type_countdown);
                break;
            case Interval:
                type.check(R.id.timer_type_interval);
                break;
            default:
                type.check(R.id.timer_type_stopwatch);
                break;
        }
        // Missing values load as empty fields; a rounds or intervals field left empty then fails
        // isCount on save.
        countdown.setText(prefs.getString(getString(R.string.key_timer_countdown_value), ""));
        rounds.setText(prefs.getString(getString(R.string.key_timer_interval_rounds), ""));
        intervals.setText(prefs.getString(getString(R.string.key_timer_interval_intervals), ""));
        work.setText(prefs.getString(getString(R.string.key_timer_interval_work), ""));
        rest.setText(prefs.getString(getString(R.string.key_timer_interval_rest), ""));

        findViewById(R.id.timer_save).setOnClickListener(v -> save());
    }

    private void save() {
        TimerBase.Type selected;
        // With no button checked this is -1, which matches neither id and so falls through to the
        // stopwatch branch.
        int checked = type.getCheckedRadioButtonId();
        if (checked == R.id.timer_type_countdown) {
            selected = TimerBase.Type.Countdown;
            if (!isTime(countdown)) {
                return;
            }
            // Only the countdown is written in this branch; the interval fields keep their stored
            // values.
            prefs.setCountdownTimerDurationString(text(countdown));
        } else if (checked == R.id.timer_type_interval) {
            selected = TimerBase.Type.Interval;
            // Every field is checked, so all errors show at once.
            boolean valid = isCount(rounds) & isCount(intervals) & isTime(work) & isTime(rest);
            if (!valid) {
                return;
            }
            // Counts are stored as the trimmed text, so "08" is kept as "08" and not reformatted.
            prefs.setString(getString(R.string.key_timer_interval_rounds), text(rounds));
            prefs.setString(getString(R.string.key_timer_interval_intervals), text(intervals));
            prefs.setIntervalTimerWorkString(text(work));
            prefs.setIntervalTimerRestString(text(rest));
        } else {
            // The stopwatch needs no values, so whatever is typed in the other fields is not
            // saved.
            selected = TimerBase.Type.StopWatch;
        }

        // Exactly one type flag is left set.
        prefs.setBoolean(getString(R.string.key_timer_type_countdown), selected == TimerBase.Type.Countdown);
        prefs.setBoolean(getString(R.string.key_timer_type_interval), selected == TimerBase.Type.Interval);
        prefs.setBoolean(getString(R.string.key_timer_type_stopwatch), selected == TimerBase.Type.StopWatch);
        finish();
    }

    private static String text(EditText e) {
        // Trimming lets " 5:30 " pass the checks and be stored as "5:30".
        return e.getText().toString().trim();
    }

    /**
     * The same mm:ss format the preferences parse, e.g. "5:30" or "90:05".
     */
    private static boolean isTime(EditText e) {
        if (Preferences.mmssMatcher(text(e)).matches()) {
            return true;
        }
        // The error mark shows the expected format on the field itself.
        e.setError("mm:ss");
        return false;
    }

    private static boolean isCount(EditText e) {
        String value = text(e);
        // At most four digits keeps parseInt within int range, so 1 to 9999 are accepted; "0" and
        // "0000" fail the > 0 test, and signs or inner spaces fail the pattern.
        if (value.matches("\\d{1,4}") && Integer.parseInt(value) > 0) {
            return true;
        }
        e.setError("> 0");
        return false;
    }
}
