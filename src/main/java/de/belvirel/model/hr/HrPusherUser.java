/*
 * Holds a user's profile data and keeps a running calorie estimate from heart rate samples.
 * getCalories adds every sample to an average and fills age, weight and gender from the profile or
 * from defaults. It then multiplies a gender-specific linear function of the average rate by the
 * minutes since startTime. startTime uses the SystemClock.elapsedRealtime clock and is shared with
 * getStartTime; whichever of the two runs first sets it.
 */
package de.belvirel.model.hr;

import android.os.SystemClock;

import de.lorletec.api.model.common.MediaContainer;
import de.lorletec.api.model.hr.HrPusherUserBodyMeasurement;
import de.lorletec.api.model.hr.HrPusherUserSettings;
import de.lorletec.api.modelR8.MediaSimple;
import de.lorletec.common.utils.Cloudinary;
import de.lorletec.common.utils.Empty;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.joda.time.Period;

public class HrPusherUser {

    public static final boolean DEFAULT_IS_MALE = false;
    public static final int DEFAULT_AGE = 30;
    public static final int DEFAULT_WEIGHT = 70;

    public String _id;
    public String username;
    public HrPusherUserSettings settings;
    public HrPusherUserBodyMeasurement body_measurement;

    public String avatar;
    public MediaContainer media;
    public Date birthdate;

    //for calories
    private float heartRateSum;
    /**
     * Sum and count give the average over every sample since creation, including the first one
     * taken before timing starts.
     */
    private float heartRateCount;
    /**
     * age, weight and isMale stay null until first needed. Once set they are never recomputed, so
     * later profile changes do not affect them.
     */
    private Integer age;
    private Integer weight;
    private Boolean isMale;
    public long startTime; // via SystemClock.elapsedRealtime();

    //for calories
    private float caloriesMagic1;
    /**
     * A value of 0 in caloriesMagic1 means not computed yet; both values are set together on the
     * first timed call and kept afterwards.
     */
    private float caloriesMagic2;
    /**
     * 60000 ms as a float, so the division in getCalories keeps fractions of a minute.
     */
    public static final float MSEC_IN_MIN = TimeUnit.MINUTES.toMillis(1);

    public String getAvatar(int w, int h) {
        // An explicit avatar wins. Otherwise the media thumb becomes a Cloudinary URL of w by h,
        // and if neither exists null is returned.
        if (avatar == null && media != null) {
            MediaSimple mediaSimple = media.getThumb();
            if (mediaSimple != null) {
                return Cloudinary.getImageUrl(w, h, mediaSimple.cloudinary_name, mediaSimple.cloudinary_id);
            }
        }
        return avatar;
    }

    private void setAge() {
        if (this.age == null) {
            if (birthdate != null) {
                // Whole years between birthdate and now, per Joda Period; for example, one day
                // short of the 31st birthday gives 30.
                this.age = new Period(birthdate.getTime(), new Date().getTime()).getYears();
            } else {
                this.age = DEFAULT_AGE;
            }
        }
    }

    private void setWeight() {
        if (this.weight == null) {
            if (body_measurement != null && body_measurement.weight != null) {
                // Weight is rounded to a whole number, so 72.5 becomes 73.
                this.weight = Math.round(body_measurement.weight.floatValue());
            } else {
                this.weight = DEFAULT_WEIGHT;
            }
        }
    }

    private void setGender() {
        if (this.isMale == null) {
            if (settings != null && settings.gender != null) {
                // Only exactly "m" counts as male; any other value, including "M", counts as not
                // male.
                this.isMale = settings.gender.equals("m");
            } else {
                this.isMale = DEFAULT_IS_MALE;
            }
        }
    }


    /**
     * based on gender, age, weight, average heart rate and elapsed time
     *
     * @return calories
     */
    public float getCalories(float heartRate) {
        heartRateSum += heartRate;
        heartRateCount++;

        // The first call only starts the clock and returns 0, yet its sample already counts toward
        // the average.
        if (startTime == 0) {
            startTime = SystemClock.elapsedRealtime();
            return 0;
        }
        //lazy loading of necessary values
        setAge();
        setWeight();
        setGender();

        // After 90000 ms, timeDiffInMin is 1.5. With samples 100 and 120 the average is 110, so
        // the result is (caloriesMagic1 + caloriesMagic2 * 110) * 1.5, a total since the start
        // rather than an increment.
        long timeDiff = SystemClock.elapsedRealtime() - startTime;
        float timeDiffInMin = timeDiff / MSEC_IN_MIN;
        float avgBPM = heartRateSum / heartRateCount;

        if (caloriesMagic1 == 0) {
            if (isMale) {
                caloriesMagic1 = ((0.2017f * age + 0.1988f * weight - 55.0969f) / 4.184f);
                caloriesMagic2 = (0.6309f / 4.184f);
            } else {
                caloriesMagic1 = ((0.074f * age + 0.1263f * weight - 20.4022f) / 4.184f);
                caloriesMagic2 = (0.4472f / 4.184f);
            }
        }

        return (caloriesMagic1 + caloriesMagic2 * avgBPM) * timeDiffInMin;
    }


    public long getStartTime() {
        // Calling this before getCalories starts the clock here, so the first getCalories call
        // then computes a value instead of returning 0.
        if (startTime == 0) {
            startTime = SystemClock.elapsedRealtime();
        }
        return startTime;
    }

    public float getMaxHr() {
        if (settings == null || Empty.is(settings.training_heart_rate)) {
            return 0;
        }
        // intValue drops any fraction, and 0 is returned above when no training heart rate is set.
        return settings.training_heart_rate.intValue();
    }
}
