/*
 * Computes and displays blood pressure statistics over a chosen period, read from the Diary table.
 * onCreate binds the views, opens the database and restores the saved period into the spinner.
 * onStart attaches PeriodListener, which turns the selected entry into a zero-padded start date,
 * calls loadStatistics and stores the choice. loadStatistics makes two passes over one cursor. The
 * first gathers minimum, maximum, sum and count for the totals, four time-of-day buckets and seven
 * weekday buckets. The second gathers deviations and weight cross-products for the totals, then
 * fills or hides each panel. The options menu offers printing through PrintManager where the
 * device supports it.
 */
package de.nornera.bloodpressure;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.print.PrintManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import util.DeviceUtils;

import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sqrt;

/**
 * Nearly all state is view references bound once in onCreate and rewritten by each loadStatistics
 * call. A numeric suffix on a field names its bucket; the unnumbered fields are the totals over
 * all rows, index 0 in loadStatistics.
 */
public class StatisticsActivity extends Activity {

    /**
     * Readable database opened in onCreate and closed in onDestroy. Every query in loadStatistics
     * runs on it, so statistics must not be loaded after onDestroy.
     */
    private SQLiteDatabase db;

    /**
     * Totals for every row in the period: minimum, maximum and mean of each value. Only the
     * systolic and diastolic views are colour-coded.
     */
    private TextView minSysText;
    private TextView minDiaText;
    private TextView minPulseText;
    private TextView maxSysText;
    private TextView maxDiaText;
    private TextView maxPulseText;
    private TextView avgSysText;
    private TextView avgDiaText;
    private TextView avgPulseText;

    /**
     * Population standard deviation over all rows in the period, shown with two decimals, computed
     * only for the totals.
     */
    private TextView stddevSysText;
    private TextView stddevDiaText;
    private TextView stddevPulseText;

    /**
     * Mean minus and plus one standard deviation, rounded to whole numbers. For example, a
     * systolic mean of 125 with deviation 5 shows 120 and 130.
     */
    private TextView rangeSysLowText;
    private TextView rangeSysHighText;
    private TextView rangeDiaLowText;
    private TextView rangeDiaHighText;

    /**
     * Suffixes 1 to 4 are the time-of-day buckets morning, afternoon, evening and night, as
     * assigned through timeGroup in loadStatistics. Each bucket shows its reading count plus
     * minimum, maximum and mean of sys, dia and pulse.
     */
    private TextView counter1Text;
    private TextView minSys1Text;
    private TextView maxSys1Text;
    private TextView avgSys1Text;
    private TextView minDia1Text;
    private TextView maxDia1Text;
    private TextView avgDia1Text;
    private TextView minPulse1Text;
    private TextView maxPulse1Text;
    private TextView avgPulse1Text;

    private TextView counter2Text;
    private TextView minSys2Text;
    private TextView maxSys2Text;
    private TextView avgSys2Text;
    private TextView minDia2Text;
    private TextView maxDia2Text;
    private TextView avgDia2Text;
    private TextView minPulse2Text;
    private TextView maxPulse2Text;
    private TextView avgPulse2Text;

    private TextView counter3Text;
    private TextView minSys3Text;
    private TextView maxSys3Text;
    private TextView avgSys3Text;
    private TextView minDia3Text;
    private TextView maxDia3Text;
    private TextView avgDia3Text;
    private TextView minPulse3Text;
    private TextView maxPulse3Text;
    private TextView avgPulse3Text;

    private TextView counter4Text;
    private TextView minSys4Text;
    private TextView maxSys4Text;
    private TextView avgSys4Text;
    private TextView minDia4Text;
    private TextView maxDia4Text;
    private TextView avgDia4Text;
    private TextView minPulse4Text;
    private TextView maxPulse4Text;
    private TextView avgPulse4Text;


    /**
     * Suffixes 5 to 11 are the weekday buckets, Sunday through Saturday, following
     * Calendar.DAY_OF_WEEK shifted up by four in loadStatistics.
     */
    private TextView counter5Text;
    private TextView minSys5Text;
    private TextView maxSys5Text;
    private TextView avgSys5Text;
    private TextView minDia5Text;
    private TextView maxDia5Text;
    private TextView avgDia5Text;
    private TextView minPulse5Text;
    private TextView maxPulse5Text;
    private TextView avgPulse5Text;

    private TextView counter6Text;
    private TextView minSys6Text;
    private TextView maxSys6Text;
    private TextView avgSys6Text;
    private TextView minDia6Text;
    private TextView maxDia6Text;
    private TextView avgDia6Text;
    private TextView minPulse6Text;
    private TextView maxPulse6Text;
    private TextView avgPulse6Text;

    private TextView counter7Text;
    private TextView minSys7Text;
    private TextView maxSys7Text;
    private TextView avgSys7Text;
    private TextView minDia7Text;
    private TextView maxDia7Text;
    private TextView avgDia7Text;
    private TextView minPulse7Text;
    private TextView maxPulse7Text;
    private TextView avgPulse7Text;

    private TextView counter8Text;
    private TextView minSys8Text;
    private TextView maxSys8Text;
    private TextView avgSys8Text;
    private TextView minDia8Text;
    private TextView maxDia8Text;
    private TextView avgDia8Text;
    private TextView minPulse8Text;
    private TextView maxPulse8Text;
    private TextView avgPulse8Text;

    private TextView counter9Text;
    private TextView minSys9Text;
    private TextView maxSys9Text;
    private TextView avgSys9Text;
    private TextView minDia9Text;
    private TextView maxDia9Text;
    private TextView avgDia9Text;
    private TextView minPulse9Text;
    private TextView maxPulse9Text;
    private TextView avgPulse9Text;

    private TextView counter10Text;
    private TextView minSys10Text;
    private TextView maxSys10Text;
    private TextView avgSys10Text;
    private TextView minDia10Text;
    private TextView maxDia10Text;
    private TextView avgDia10Text;
    private TextView minPulse10Text;
    private TextView maxPulse10Text;
    private TextView avgPulse10Text;

    private TextView counter11Text;
    private TextView minSys11Text;
    private TextView maxSys11Text;
    private TextView avgSys11Text;
    private TextView minDia11Text;
    private TextView maxDia11Text;
    private TextView avgDia11Text;
    private TextView minPulse11Text;
    private TextView maxPulse11Text;
    private TextView avgPulse11Text;

    /**
     * Set to this activity at the very start of onCreate, before theme and views, and passed to
     * the colour and device helpers.
     */
    private Context context;

    /**
     * Default shared preferences; the last chosen period is kept under the key Period so the
     * spinner reopens on it.
     */
    private SharedPreferences preferences;

    /**
     * Panels set to GONE when their bucket has no readings. llEffectWeight also hides when the
     * weight slope cannot be computed.
     */
    private LinearLayout llEffectWeight, llTotal, llMorning, llAfternoon, llEvening, llNight, llMonday, llTuesday, llWednesday, llThursday, llFriday, llSaturday, llSunday;
    private TextView txtEffectWeightSys, txtEffectWeightDia;

    /**
     * Offers five periods; the chosen entry's id is the period code that PeriodListener switches
     * on.
     */
    private Spinner timeSelectSpinner;


    /**
     * Fills every statistics view for diary rows whose Date string sorts at or after fromDate. The
     * comparison is textual, so fromDate must use the same zero-padded layout as the stored dates.
     * Sums are divided in place after pass one, so from then on each sumN variable holds a mean,
     * which pass two relies on.
     */
    private void loadStatistics(String fromDate) {
        // Index 0 collects all rows, 1 to 4 time of day, 5 to 11 weekday. Each row lands in index
        // 0, in exactly one time bucket and in exactly one weekday bucket.
        double sum0sys = 0, sum0dia = 0, sum0pulse = 0, sum0weight = 0;
        double sum1sys = 0, sum1dia = 0, sum1pulse = 0, sum1weight = 0;
        double sum2sys = 0, sum2dia = 0, sum2pulse = 0, sum2weight = 0;
        double sum3sys = 0, sum3dia = 0, sum3pulse = 0, sum3weight = 0;
        double sum4sys = 0, sum4dia = 0, sum4pulse = 0, sum4weight = 0;
        double sum5sys = 0, sum5dia = 0, sum5pulse = 0, sum5weight = 0;
        double sum6sys = 0, sum6dia = 0, sum6pulse = 0, sum6weight = 0;
        double sum7sys = 0, sum7dia = 0, sum7pulse = 0, sum7weight = 0;
        double sum8sys = 0, sum8dia = 0, sum8pulse = 0, sum8weight = 0;
        double sum9sys = 0, sum9dia = 0, sum9pulse = 0, sum9weight = 0;
        double sum10sys = 0, sum10dia = 0, sum10pulse = 0, sum10weight = 0;
        double sum11sys = 0, sum11dia = 0, sum11pulse = 0, sum11weight = 0;

        // Every row increments count0, so a count0 of zero implies every other count is zero too.
        int count0 = 0, count1 = 0, count2 = 0, count3 = 0, count4 = 0, count5 = 0, count6 = 0, count7 = 0, count8 = 0, count9 = 0, count10 = 0, count11 = 0;
        // Minimums start at 999 and maximums at 0 so the first reading replaces them. These
        // starting values are never displayed, because a bucket with count zero is hidden.
        int min0sys = 999, min0dia = 999, min0pulse = 999, max0sys = 0, max0dia = 0, max0pulse = 0;
        int min1sys = 999, min1dia = 999, min1pulse = 999, max1sys = 0, max1dia = 0, max1pulse = 0;
        int min2sys = 999, min2dia = 999, min2pulse = 999, max2sys = 0, max2dia = 0, max2pulse = 0;
        int min3sys = 999, min3dia = 999, min3pulse = 999, max3sys = 0, max3dia = 0, max3pulse = 0;
        int min4sys = 999, min4dia = 999, min4pulse = 999, max4sys = 0, max4dia = 0, max4pulse = 0;
        int min5sys = 999, min5dia = 999, min5pulse = 999, max5sys = 0, max5dia = 0, max5pulse = 0;
        int min6sys = 999, min6dia = 999, min6pulse = 999, max6sys = 0, max6dia = 0, max6pulse = 0;
        int min7sys = 999, min7dia = 999, min7pulse = 999, max7sys = 0, max7dia = 0, max7pulse = 0;
        int min8sys = 999, min8dia = 999, min8pulse = 999, max8sys = 0, max8dia = 0, max8pulse = 0;
        int min9sys = 999, min9dia = 999, min9pulse = 999, max9sys = 0, max9dia = 0, max9pulse = 0;
        int min10sys = 999, min10dia = 999, min10pulse = 999, max10sys = 0, max10dia = 0, max10pulse = 0;
        int min11sys = 999, min11dia = 999, min11pulse = 999, max11sys = 0, max11dia = 0, max11pulse = 0;

        //find minimum, maximum and average values for the selected period
        Cursor c = db.rawQuery("SELECT Date, Sys, Dia, Pulse, Weight FROM Diary WHERE Date >= ?", new String[]{fromDate});

        // On an empty result, isAfterLast is already true, so the loop body never runs and count0
        // stays zero.
        c.moveToFirst();
        boolean weightIsNull = false;       //will be set true, if any weight value is missing (stored value is -1)
        while (!c.isAfterLast()) {
            // The guard latches the flag; without it a later row with a real weight would reset it
            // to false.
            if (!weightIsNull) {
                weightIsNull = c.getDouble(4) == -1;
            }

            min0sys = min(min0sys, c.getInt(1));
            min0dia = min(min0dia, c.getInt(2));
            min0pulse = min(min0pulse, c.getInt(3));
            max0sys = max(max0sys, c.getInt(1));
            max0dia = max(max0dia, c.getInt(2));
            max0pulse = max(max0pulse, c.getInt(3));
            // Sums are doubles so that the later in-place division yields fractional means rather
            // than truncated integers.
            sum0sys += c.getInt(1);
            sum0dia += c.getInt(2);
            sum0pulse += c.getInt(3);
            // Weight is summed even when it is -1. Such a period is kept out of the slope later
            // through weightIsNull, not here.
            sum0weight += c.getDouble(4);
            count0++;

            // Characters 11 and 12 are the hour, matching the layout fromDate is built with. For
            // example, a stored time of 07:45 yields "07", parsed as 7.
            String time = c.getString(0).substring(11, 13);
            int timeInt = Integer.valueOf(time);
            int timeGroup;
            // Hours 22, 23 and 0 to 5 form night, 17 to 21 evening, 12 to 16 afternoon, and the
            // remaining 6 to 11 morning. For example, hour 21 fails the first test and passes the
            // >= 17 test, so it counts as evening.
            if ((timeInt >= 22) || (timeInt < 6)) {
                timeGroup = 4;      //night
            } else if (timeInt >= 17) {
                timeGroup = 3;      //evening
            } else if (timeInt >= 12) {
                timeGroup = 2;      //afternoon
            } else {
                timeGroup = 1;      //morning
            }

            // timeGroup is always 1 to 4 here, so the default branch is never reached.
            switch (timeGroup) {
                case 1:
                    min1sys = min(min1sys, c.getInt(1));
                    min1dia = min(min1dia, c.getInt(2));
                    min1pulse = min(min1pulse, c.getInt(3));
                    max1sys = max(max1sys, c.getInt(1));
                    max1dia = max(max1dia, c.getInt(2));
                    max1pulse = max(max1pulse, c.getInt(3));
                    sum1sys += c.getInt(1);
                    sum1dia += c.getInt(2);
                    sum1pulse += c.getInt(3);
                    sum1weight += c.getDouble(4);
                    count1++;
                    break;
                case 2:
                    min2sys = min(min2sys, c.getInt(1));
                    min2dia = min(min2dia, c.getInt(2));
                    min2pulse = min(min2pulse, c.getInt(3));
                    max2sys = max(max2sys, c.getInt(1));
                    max2dia = max(max2dia, c.getInt(2));
                    max2pulse = max(max2pulse, c.getInt(3));
                    sum2sys += c.getInt(1);
                    sum2dia += c.getInt(2);
                    sum2pulse += c.getInt(3);
                    sum2weight += c.getDouble(4);
                    count2++;
                    break;
                case 3:
                    min3sys = min(min3sys, c.getInt(1));
                    min3dia = min(min3dia, c.getInt(2));
                    min3pulse = min(min3pulse, c.getInt(3));
                    max3sys = max(max3sys, c.getInt(1));
                    max3dia = max(max3dia, c.getInt(2));
                    max3pulse = max(max3pulse, c.getInt(3));
                    sum3sys += c.getInt(1);
                    sum3dia += c.getInt(2);
                    sum3pulse += c.getInt(3);
                    sum3weight += c.getDouble(4);
                    count3++;
                    break;
                case 4:
                    min4sys = min(min4sys, c.getInt(1));
                    min4dia = min(min4dia, c.getInt(2));
                    min4pulse = min(min4pulse, c.getInt(3));
                    max4sys = max(max4sys, c.getInt(1));
                    max4dia = max(max4dia, c.getInt(2));
                    max4pulse = max(max4pulse, c.getInt(3));
                    sum4sys += c.getInt(1);
                    sum4dia += c.getInt(2);
                    sum4pulse += c.getInt(3);
                    sum4weight += c.getDouble(4);
                    count4++;
                    break;
                default:
                    break;
            }

            // The first ten characters are the date part. The month is reduced by one because
            // GregorianCalendar months are zero-based.
            String sDate = c.getString(0).substring(0,10);
            GregorianCalendar dateCal = new GregorianCalendar(Integer.valueOf(sDate.substring(0,4)), Integer.valueOf(sDate.substring(5,7)) - 1, Integer.valueOf(sDate.substring(8,10)));
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. Adding 4 moves weekdays into
            // indexes 5 to 11, after the time buckets; for example, a Wednesday (4) lands in 8.
            int dayOfWeek = 4 + dateCal.get(Calendar.DAY_OF_WEEK);

            //5 = Sunday, 6 = Monday, ... 11 = Saturday
            switch (dayOfWeek) {
                case 5:
                    min5sys = min(min5sys, c.getInt(1));
                    min5dia = min(min5dia, c.getInt(2));
                    min5pulse = min(min5pulse, c.getInt(3));
                    max5sys = max(max5sys, c.getInt(1));
                    max5dia = max(max5dia, c.getInt(2));
                    max5pulse = max(max5pulse, c.getInt(3));
                    sum5sys += c.getInt(1);
                    sum5dia += c.getInt(2);
                    sum5pulse += c.getInt(3);
                    sum5weight += c.getDouble(4);
                    count5++;
                    break;
                case 6:
                    min6sys = min(min6sys, c.getInt(1));
                    min6dia = min(min6dia, c.getInt(2));
                    min6pulse = min(min6pulse, c.getInt(3));
                    max6sys = max(max6sys, c.getInt(1));
                    max6dia = max(max6dia, c.getInt(2));
                    max6pulse = max(max6pulse, c.getInt(3));
                    sum6sys += c.getInt(1);
                    sum6dia += c.getInt(2);
                    sum6pulse += c.getInt(3);
                    sum6weight += c.getDouble(4);
                    count6++;
                    break;
                case 7:
                    min7sys = min(min7sys, c.getInt(1));
                    min7dia = min(min7dia, c.getInt(2));
                    min7pulse = min(min7pulse, c.getInt(3));
                    max7sys = max(max7sys, c.getInt(1));
                    max7dia = max(max7dia, c.getInt(2));
                    max7pulse = max(max7pulse, c.getInt(3));
                    sum7sys += c.getInt(1);
                    sum7dia += c.getInt(2);
                    sum7pulse += c.getInt(3);
                    sum7weight += c.getDouble(4);
                    count7++;
                    break;
                case 8:
                    min8sys = min(min8sys, c.getInt(1));
                    min8dia = min(min8dia, c.getInt(2));
                    min8pulse = min(min8pulse, c.getInt(3));
                    max8sys = max(max8sys, c.getInt(1));
                    max8dia = max(max8dia, c.getInt(2));
                    max8pulse = max(max8pulse, c.getInt(3));
                    sum8sys += c.getInt(1);
                    sum8dia += c.getInt(2);
                    sum8pulse += c.getInt(3);
                    sum8weight += c.getDouble(4);
                    count8++;
                    break;
                case 9:
                    min9sys = min(min9sys, c.getInt(1));
                    min9dia = min(min9dia, c.getInt(2));
                    min9pulse = min(min9pulse, c.getInt(3));
                    max9sys = max(max9sys, c.getInt(1));
                    max9dia = max(max9dia, c.getInt(2));
                    max9pulse = max(max9pulse, c.getInt(3));
                    sum9sys += c.getInt(1);
                    sum9dia += c.getInt(2);
                    sum9pulse += c.getInt(3);
                    sum9weight += c.getDouble(4);
                    count9++;
                    break;
                case 10:
                    min10sys = min(min10sys, c.getInt(1));
                    min10dia = min(min10dia, c.getInt(2));
                    min10pulse = min(min10pulse, c.getInt(3));
                    max10sys = max(max10sys, c.getInt(1));
                    max10dia = max(max10dia, c.getInt(2));
                    max10pulse = max(max10pulse, c.getInt(3));
                    sum10sys += c.getInt(1);
                    sum10dia += c.getInt(2);
                    sum10pulse += c.getInt(3);
                    sum10weight += c.getDouble(4);
                    count10++;
                    break;
                case 11:
                    min11sys = min(min11sys, c.getInt(1));
                    min11dia = min(min11dia, c.getInt(2));
                    min11pulse = min(min11pulse, c.getInt(3));
                    max11sys = max(max11sys, c.getInt(1));
                    max11dia = max(max11dia, c.getInt(2));
                    max11pulse = max(max11pulse, c.getInt(3));
                    sum11sys += c.getInt(1);
                    sum11dia += c.getInt(2);
                    sum11pulse += c.getInt(3);
                    sum11weight += c.getDouble(4);
                    count11++;
                    break;
                // After the shift the weekday is always 5 to 11, so this branch is not reached.
                default:
                    break;
            }

            c.moveToNext();
        }

        // Means, deviations and the weight effect are computed only when the period has rows. This
        // also keeps every division by count0 away from zero.
        if (count0 != 0) {
            llTotal.setVisibility(View.VISIBLE);

            // From here on sum0sys and its siblings hold means, not sums. For example, systolic
            // readings 120 and 130 give 250 / 2 = 125.
            sum0sys /= count0;
            sum0dia /= count0;
            sum0pulse /= count0;
            sum0weight /= count0;
            // Each bucket is divided only when non-empty. An empty bucket keeps its zero sums, and
            // its panel is hidden below anyway.
            if (count1 != 0) {
                sum1sys /= count1;
                sum1dia /= count1;
                sum1pulse /= count1;
                sum1weight /= count1;
            }
            if (count2 != 0) {
                sum2sys /= count2;
                sum2dia /= count2;
                sum2pulse /= count2;
                sum2weight /= count2;
            }
            if (count3 != 0) {
                sum3sys /= count3;
                sum3dia /= count3;
                sum3pulse /= count3;
                sum3weight /= count3;
            }
            if (count4 != 0) {
                sum4sys /= count4;
                sum4dia /= count4;
                sum4pulse /= count4;
                sum4weight /= count4;
            }
            if (count5 != 0) {
                sum5sys /= count5;
                sum5dia /= count5;
                sum5pulse /= count5;
                sum5weight /= count5;
            }
            if (count6 != 0) {
                sum6sys /= count6;
                sum6dia /= count6;
                sum6pulse /= count6;
                sum6weight /= count6;
            }
            if (count7 != 0) {
                sum7sys /= count7;
                sum7dia /= count7;
                sum7pulse /= count7;
                sum7weight /= count7;
            }
            if (count8 != 0) {
                sum8sys /= count8;
                sum8dia /= count8;
                sum8pulse /= count8;
                sum8weight /= count8;
            }
            if (count9 != 0) {
                sum9sys /= count9;
                sum9dia /= count9;
                sum9pulse /= count9;
                sum9weight /= count9;
            }
            if (count10 != 0) {
                sum10sys /= count10;
                sum10dia /= count10;
                sum10pulse /= count10;
                sum10weight /= count10;
            }
            if (count11 != 0) {
                sum11sys /= count11;
                sum11dia /= count11;
                sum11pulse /= count11;
                sum11weight /= count11;
            }

            // The three stddev variables first collect sums of squared deviations and become
            // deviations after the square root below.
            double stddevSys = 0;
            double stddevDia = 0;
            double stddevPulse = 0;
            double effectWeightSys = 0;
            double effectWeightDia = 0;
            double weightDeviationSquares = 0;

            // Rewinds the same cursor for a second pass, which needs the overall means from the
            // first pass.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // Deviations are taken from the overall means only; the time and weekday buckets
                // get no deviation.
                stddevSys += (c.getDouble(1) - sum0sys) * (c.getDouble(1) - sum0sys);
                stddevDia += (c.getDouble(2) - sum0dia) * (c.getDouble(2) - sum0dia);
                stddevPulse += (c.getDouble(3) - sum0pulse) * (c.getDouble(3) - sum0pulse);
                // These are cross products of weight and pressure deviations, and
                // weightDeviationSquares sums squared weight deviations. Together they give the
                // regression slope below.
                effectWeightSys += (c.getDouble(4) - sum0weight) * (c.getDouble(1) - sum0sys);
                effectWeightDia += (c.getDouble(4) - sum0weight) * (c.getDouble(2) - sum0dia);
                weightDeviationSquares += (c.getDouble(4) - sum0weight) * (c.getDouble(4) - sum0weight);

                c.moveToNext();
            }
            // Closed here after the second pass; the empty-period branch closes the cursor
            // separately.
            c.close();

            // Divides by count0, not count0 - 1, giving the population deviation. For example, sys
            // 120 and 130 with mean 125 give (25 + 25) / 2 = 25, whose root is 5.
            stddevSys = sqrt(1d / count0 * stddevSys);
            stddevDia = sqrt(1d / count0 * stddevDia);
            stddevPulse = sqrt(1d / count0 * stddevPulse);

            // Pulse views get no background colour; only systolic and diastolic values go to the
            // MainActivity colour helpers.
            minSysText.setText(String.valueOf(min0sys));
            minSysText.setBackgroundColor(MainActivity.systolicColor(context, min0sys));
            minDiaText.setText(String.valueOf(min0dia));
            minDiaText.setBackgroundColor(MainActivity.diastolicColor(context, min0dia));
            minPulseText.setText(String.valueOf(min0pulse));
            maxSysText.setText(String.valueOf(max0sys));
            maxSysText.setBackgroundColor(MainActivity.systolicColor(context, max0sys));
            maxDiaText.setText(String.valueOf(max0dia));
            maxDiaText.setBackgroundColor(MainActivity.diastolicColor(context, max0dia));
            maxPulseText.setText(String.valueOf(max0pulse));
            // String.format uses the default locale, which may write a decimal comma; the replace
            // forces a dot, so 125,5 becomes 125.5. The colour helper gets the mean truncated to
            // int, so 129.9 is coloured as 129.
            avgSysText.setText(String.format("%.1f", sum0sys).replace(",", "."));
            avgSysText.setBackgroundColor(MainActivity.systolicColor(context, (int) sum0sys));
            avgDiaText.setText(String.format("%.1f", sum0dia).replace(",", "."));
            avgDiaText.setBackgroundColor(MainActivity.diastolicColor(context, (int) sum0dia));
            avgPulseText.setText(String.format("%.1f", sum0pulse).replace(",", "."));

            // Deviations keep two decimals where means keep one, using the same comma-to-dot
            // replacement.
            stddevSysText.setText(String.format("%.2f", stddevSys).replace(",", "."));
            stddevDiaText.setText(String.format("%.2f", stddevDia).replace(",", "."));
            stddevPulseText.setText(String.format("%.2f", stddevPulse).replace(",", "."));
            // Math.round on a double returns a long, hence the int cast. The same rounded bound is
            // both shown and passed to the colour helper, so text and colour agree.
            rangeSysLowText.setText(String.valueOf((int) Math.round(sum0sys - stddevSys)));
            rangeSysLowText.setBackgroundColor(MainActivity.systolicColor(context, (int) Math.round(sum0sys - stddevSys)));
            rangeSysHighText.setText(String.valueOf((int) Math.round(sum0sys + stddevSys)));
            rangeSysHighText.setBackgroundColor(MainActivity.systolicColor(context, (int) Math.round(sum0sys + stddevSys)));
            rangeDiaLowText.setText(String.valueOf((int) Math.round(sum0dia - stddevDia)));
            rangeDiaLowText.setBackgroundColor(MainActivity.diastolicColor(context, (int) Math.round(sum0dia - stddevDia)));
            rangeDiaHighText.setText(String.valueOf((int) Math.round(sum0dia + stddevDia)));
            rangeDiaHighText.setBackgroundColor(MainActivity.diastolicColor(context, (int) Math.round(sum0dia + stddevDia)));

            // The slope is skipped when the summed squared weight deviations are below 0.0001,
            // where dividing by them would nearly divide by zero. It is also skipped when any
            // weight in the period was stored as -1.
            if ((Math.abs(weightDeviationSquares) < 0.0001) || weightIsNull) {
                llEffectWeight.setVisibility(View.GONE);
            } else {
                llEffectWeight.setVisibility(View.VISIBLE);
                // Cross-products divided by squared weight deviations give the least-squares slope
                // of pressure against weight. For example, weights 70 and 72 with sys 120 and 130
                // have means 71 and 125. The cross-products are (-1)(-5) + (1)(5) = 10, the
                // squares 1 + 1 = 2, so the slope is 5.
                effectWeightSys /= weightDeviationSquares;
                effectWeightDia /= weightDeviationSquares;

                // The sign picks the falls or rises string and only the magnitude is printed. With
                // a slope of 5 this reads Sys, the rises text, then 5.0 mmHg.
                txtEffectWeightSys.setText("Sys " +
                    ((effectWeightSys < 0) ?
                        getString(R.string.falls) :
                        getString(R.string.rises)
                    ) + " " +
                    (String.format("%.1f", Math.abs(effectWeightSys)).replace(",", ".")) + " mmHg."
                );
                
                // Built the same way as the systolic line, from the diastolic cross-products
                // divided by the same weight deviation sum.
                txtEffectWeightDia.setText("Dia " +
                    ((effectWeightDia < 0) ?
                        getString(R.string.falls) :
                        getString(R.string.rises)
                    ) + " " +
                    (String.format("%.1f", Math.abs(effectWeightDia)).replace(",", ".")) + " mmHg."
                );
            }
        } else {
            // No rows: the cursor is still open because the close after the second pass sits in
            // the other branch.
            c.close();
            llTotal.setVisibility(View.GONE);
            // The weight effect panel has its own visibility switch, so it is hidden here
            // explicitly as well.
            llEffectWeight.setVisibility(View.GONE);
        }

        // Each bucket panel is either refilled or hidden on every call, so changing the period
        // never leaves values from an earlier selection on screen.
        if (count1 == 0) {
            llMorning.setVisibility(View.GONE);
        } else {
            llMorning.setVisibility(View.VISIBLE);
            // Only the bucket panels show a reading count; the totals panel does not.
            counter1Text.setText(String.valueOf(count1));
            minSys1Text.setText(String.valueOf(min1sys));
            minSys1Text.setBackgroundColor(MainActivity.systolicColor(context, min1sys));
            maxSys1Text.setText(String.valueOf(max1sys));
            maxSys1Text.setBackgroundColor(MainActivity.systolicColor(context, max1sys));
            avgSys1Text.setText(String.format("%.1f", sum1sys).replace(",", "."));
            avgSys1Text.setBackgroundColor(MainActivity.systolicColor(context, (int) sum1sys));
            minDia1Text.setText(String.valueOf(min1dia));
            minDia1Text.setBackgroundColor(MainActivity.diastolicColor(context, min1dia));
            maxDia1Text.setText(String.valueOf(max1dia));
            maxDia1Text.setBackgroundColor(MainActivity.diastolicColor(context, max1dia));
            avgDia1Text.setText(String.format("%.1f", sum1dia).replace(",", "."));
            avgDia1Text.setBackgroundColor(MainActivity.diastolicColor(context, (int) sum1dia));
            minPulse1Text.setText(String.valueOf(min1pulse));
            maxPulse1Text.setText(String.valueOf(max1pulse));
            avgPulse1Text.setText(String.format("%.1f", sum1pulse).replace(",", "."));
        }

        if (count2 == 0) {
            llAfternoon.setVisibility(View.GONE);
        } else {
            llAfternoon.setVisibility(View.VISIBLE);
            counter2Text.setText(String.valueOf(count2));
            minSys2Text.setText(String.valueOf(min2sys));
            minSys2Text.setBackgroundColor(MainActivity.systolicColor(context, min2sys));
            maxSys2Text.setText(String.valueOf(max2sys));
            maxSys2Text.setBackgroundColor(MainActivity.systolicColor(context, max2sys));
            avgSys2Text.setText(String.format("%.1f", sum2sys).replace(",", "."));
            avgSys2Text.setBackgroundColor(MainActivity.systolicColor(context, (int) sum2sys));
            minDia2Text.setText(String.valueOf(min2dia));
            minDia2Text.setBackgroundColor(MainActivity.diastolicColor(context, min2dia));
            maxDia2Text.setText(String.valueOf(max2dia));
            maxDia2Text.setBackgroundColor(MainActivity.diastolicColor(context, max2dia));
            avgDia2Text.setText(String.format("%.1f", sum2dia).replace(",", "."));
            avgDia2Text.setBackgroundColor(MainActivity.diastolicColor(context, (int) sum2dia));
            minPulse2Text.setText(String.valueOf(min2pulse));
            maxPulse2Text.setText(String.valueOf(max2pulse));
            avgPulse2Text.setText(String.format("%.1f", sum2pulse).replace(",", "."));
        }

        if (count3 == 0) {
            llEvening.setVisibility(View.GONE);
        } else {
            llEvening.setVisibility(View.VISIBLE);
            counter3Text.setText(String.valueOf(count3));
            minSys3Text.setText(String.valueOf(min3sys));
            minSys3Text.setBackgroundColor(MainActivity.systolicColor(context, min3sys));
            maxSys3Text.setText(String.valueOf(max3sys));
            maxSys3Text.setBackgroundColor(MainActivity.systolicColor(context, max3sys));
            avgSys3Text.setText(String.format("%.1f", sum3sys).replace(",", "."));
            avgSys3Text.setBackgroundColor(MainActivity.systolicColor(context, (int) sum3sys));
            minDia3Text.setText(String.valueOf(min3dia));
            minDia3Text.setBackgroundColor(MainActivity.diastolicColor(context, min3dia));
            maxDia3Text.setText(String.valueOf(max3dia));
            maxDia3Text.setBackgroundColor(MainActivity.diastolicColor(context, max3dia));
            avgDia3Text.setText(String.format("%.1f", sum3dia).replace(",", "."));
            avgDia3Text.setBackgroundColor(MainActivity.diastolicColor(context, (int) sum3dia));
            minPulse3Text.setText(String.valueOf(min3pulse));
            maxPulse3Text.setText(String.valueOf(max3pulse));
            avgPulse3Text.setText(String.format("%.1f", sum3pulse).replace(",", "."));
        }

        // Night groups late evening and early morning hours of the same calendar date together,
        // since only the hour is tested.
        if (count4 == 0) {
            llNight.setVisibility(View.GONE);
        } else {
            llNight.setVisibility(View.VISIBLE);
            counter4Text.setText(String.valueOf(count4));
            minSys4Text.setText(String.valueOf(min4sys));
            minSys4Text.setBackgroundColor(MainActivity.systolicColor(context, min4sys));
            maxSys4Text.setText(String.valueOf(max4sys));
            maxSys4Text.setBackgroundColor(MainActivity.systolicColor(context, max4sys));
            avgSys4Text.setText(String.format("%.1f", sum4sys).replace(",", "."));
            avgSys4Text.setBackgroundColor(MainActivity.systolicColor(context, (int) sum4sys));
            minDia4Text.setText(String.valueOf(min4dia));
            minDia4Text.setBackgroundColor(MainActivity.diastolicColor(context, min4dia));
            maxDia4Text.setText(String.valueOf(max4dia));
            maxDia4Text.setBackgroundColor(MainActivity.diastolicColor(context, max4dia));
            avgDia4Text.setText(String.format("%.1f", sum4dia).replace(",", "."));
            avgDia4Text.setBackgroundColor(MainActivity.diastolicColor(context, (int) sum4dia));
            minPulse4Text.setText(String.valueOf(min4pulse));
            maxPulse4Text.setText(String.valueOf(max4pulse));
            avgPulse4Text.setText(String.format("%.1f", sum4pulse).replace(",", "."));
        }

        // Weekday panels are filled Monday (6) to Saturday (11) and then Sunday (5). Each block
        // touches only its own views, so this order does not affect the result.
        if (count6 == 0) {
            llMonday.setVisibility(View.GONE);
        } else {
            llMonday.setVisibility(View.VISIBLE);
            counter6Text.setText(String.valueOf(count6));
            minSys6Text.setText(String.valueOf(min6sys));
            minSys6Text.setBackgroundColor(MainActivity.systolicColor(context, min6sys));
            maxSys6Text.setText(String.valueOf(max6sys));
            maxSys6Text.setBackgroundColor(MainActivity.systolicColor(context, max6sys));
            avgSys6Text.setText(String.format("%.1f", sum6sys).replace(",", "."));
            avgSys6Text.setBackgroundColor(MainActivity.systolicColor(context, (int) sum6sys));
            minDia6Text.setText(String.valueOf(min6dia));
            minDia6Text.setBackgroundColor(MainActivity.diastolicColor(context, min6dia));
            maxDia6Text.setText(String.valueOf(max6dia));
            maxDia6Text.setBackgroundColor(MainActivity.diastolicColor(context, max6dia));
            avgDia6Text.setText(String.format("%.1f", sum6dia).replace(",", "."));
            avgDia6Text.setBackgroundColor(MainActivity.diastolicColor(context, (int) sum6dia));
            minPulse6Text.setText(String.valueOf(min6pulse));
            maxPulse6Text.setText(String.valueOf(max6pulse));
            avgPulse6Text.setText(String.format("%.1f", sum6pulse).replace(",", "."));
        }

        if (count7 == 0) {
            llTuesday.setVisibility(View.GONE);
        } else {
            llTuesday.setVisibility(View.VISIBLE);
            counter7Text.setText(String.valueOf(count7));
            minSys7Text.setText(String.valueOf(min7sys));
            minSys7Text.setBackgroundColor(MainActivity.systolicColor(context, min7sys));
            maxSys7Text.setText(String.valueOf(max7sys));
            maxSys7Text.setBackgroundColor(MainActivity.systolicColor(context, max7sys));
            avgSys7Text.setText(String.format("%.1f", sum7sys).replace(",", "."));
            avgSys7Text.setBackgroundColor(MainActivity.systolicColor(context, (int) sum7sys));
            minDia7Text.setText(String.valueOf(min7dia));
            minDia7Text.setBackgroundColor(MainActivity.diastolicColor(context, min7dia));
            maxDia7Text.setText(String.valueOf(max7dia));
            maxDia7Text.setBackgroundColor(MainActivity.diastolicColor(context, max7dia));
            avgDia7Text.setText(String.format("%.1f", sum7dia).replace(",", "."));
            avgDia7Text.setBackgroundColor(MainActivity.diastolicColor(context, (int) sum7dia));
            minPulse7Text.setText(String.valueOf(min7pulse));
            maxPulse7Text.setText(String.valueOf(max7pulse));
            avgPulse7Text.setText(String.format("%.1f", sum7pulse).replace(",", "."));
        }

        if (count8 == 0) {
            llWednesday.setVisibility(View.GONE);
        } else {
            llWednesday.setVisibility(View.VISIBLE);
            counter8Text.setText(String.valueOf(count8));
            minSys8Text.setText(String.valueOf(min8sys));
            minSys8Text.setBackgroundColor(MainActivity.systolicColor(context, min8sys));
            maxSys8Text.setText(String.valueOf(max8sys));
            maxSys8Text.setBackgroundColor(MainActivity.systolicColor(context, max8sys));
            avgSys8Text.setText(String.format("%.1f", sum8sys).replace(",", "."));
            avgSys8Text.setBackgroundColor(MainActivity.systolicColor(context, (int) sum8sys));
            minDia8Text.setText(String.valueOf(min8dia));
            minDia8Text.setBackgroundColor(MainActivity.diastolicColor(context, min8dia));
            maxDia8Text.setText(String.valueOf(max8dia));
            maxDia8Text.setBackgroundColor(MainActivity.diastolicColor(context, max8dia));
            avgDia8Text.setText(String.format("%.1f", sum8dia).replace(",", "."));
            avgDia8Text.setBackgroundColor(MainActivity.diastolicColor(context, (int) sum8dia));
            minPulse8Text.setText(String.valueOf(min8pulse));
            maxPulse8Text.setText(String.valueOf(max8pulse));
            avgPulse8Text.setText(String.format("%.1f", sum8pulse).replace(",", "."));
        }

        if (count9 == 0) {
            llThursday.setVisibility(View.GONE);
        } else {
            llThursday.setVisibility(View.VISIBLE);
            counter9Text.setText(String.valueOf(count9));
            minSys9Text.setText(String.valueOf(min9sys));
            minSys9Text.setBackgroundColor(MainActivity.systolicColor(context, min9sys));
            maxSys9Text.setText(String.valueOf(max9sys));
            maxSys9Text.setBackgroundColor(MainActivity.systolicColor(context, max9sys));
            avgSys9Text.setText(String.format("%.1f", sum9sys).replace(",", "."));
            avgSys9Text.setBackgroundColor(MainActivity.systolicColor(context, (int) sum9sys));
            minDia9Text.setText(String.valueOf(min9dia));
            minDia9Text.setBackgroundColor(MainActivity.diastolicColor(context, min9dia));
            maxDia9Text.setText(String.valueOf(max9dia));
            maxDia9Text.setBackgroundColor(MainActivity.diastolicColor(context, max9dia));
            avgDia9Text.setText(String.format("%.1f", sum9dia).replace(",", "."));
            avgDia9Text.setBackgroundColor(MainActivity.diastolicColor(context, (int) sum9dia));
            minPulse9Text.setText(String.valueOf(min9pulse));
            maxPulse9Text.setText(String.valueOf(max9pulse));
            avgPulse9Text.setText(String.format("%.1f", sum9pulse).replace(",", "."));
        }

        if (count10 == 0) {
            llFriday.setVisibility(View.GONE);
        } else {
            llFriday.setVisibility(View.VISIBLE);
            counter10Text.setText(String.valueOf(count10));
            minSys10Text.setText(String.valueOf(min10sys));
            minSys10Text.setBackgroundColor(MainActivity.systolicColor(context, min10sys));
            maxSys10Text.setText(String.valueOf(max10sys));
            maxSys10Text.setBackgroundColor(MainActivity.systolicColor(context, max10sys));
            avgSys10Text.setText(String.format("%.1f", sum10sys).replace(",", "."));
            avgSys10Text.setBackgroundColor(MainActivity.systolicColor(context, (int) sum10sys));
            minDia10Text.setText(String.valueOf(min10dia));
            minDia10Text.setBackgroundColor(MainActivity.diastolicColor(context, min10dia));
            maxDia10Text.setText(String.valueOf(max10dia));
            maxDia10Text.setBackgroundColor(MainActivity.diastolicColor(context, max10dia));
            avgDia10Text.setText(String.format("%.1f", sum10dia).replace(",", "."));
            avgDia10Text.setBackgroundColor(MainActivity.diastolicColor(context, (int) sum10dia));
            minPulse10Text.setText(String.valueOf(min10pulse));
            maxPulse10Text.setText(String.valueOf(max10pulse));
            avgPulse10Text.setText(String.format("%.1f", sum10pulse).replace(",", "."));
        }

        if (count11 == 0) {
            llSaturday.setVisibility(View.GONE);
        } else {
            llSaturday.setVisibility(View.VISIBLE);
            counter11Text.setText(String.valueOf(count11));
            minSys11Text.setText(String.valueOf(min11sys));
            minSys11Text.setBackgroundColor(MainActivity.systolicColor(context, min11sys));
            maxSys11Text.setText(String.valueOf(max11sys));
            maxSys11Text.setBackgroundColor(MainActivity.systolicColor(context, max11sys));
            avgSys11Text.setText(String.format("%.1f", sum11sys).replace(",", "."));
            avgSys11Text.setBackgroundColor(MainActivity.systolicColor(context, (int) sum11sys));
            minDia11Text.setText(String.valueOf(min11dia));
            minDia11Text.setBackgroundColor(MainActivity.diastolicColor(context, min11dia));
            maxDia11Text.setText(String.valueOf(max11dia));
            maxDia11Text.setBackgroundColor(MainActivity.diastolicColor(context, max11dia));
            avgDia11Text.setText(String.format("%.1f", sum11dia).replace(",", "."));
            avgDia11Text.setBackgroundColor(MainActivity.diastolicColor(context, (int) sum11dia));
            minPulse11Text.setText(String.valueOf(min11pulse));
            maxPulse11Text.setText(String.valueOf(max11pulse));
            avgPulse11Text.setText(String.format("%.1f", sum11pulse).replace(",", "."));
        }

        // Sunday uses index 5, the lowest weekday index, because DAY_OF_WEEK counts Sunday as 1.
        if (count5 == 0) {
            llSunday.setVisibility(View.GONE);
        } else {
            llSunday.setVisibility(View.VISIBLE);
            counter5Text.setText(String.valueOf(count5));
            minSys5Text.setText(String.valueOf(min5sys));
            minSys5Text.setBackgroundColor(MainActivity.systolicColor(context, min5sys));
            maxSys5Text.setText(String.valueOf(max5sys));
            maxSys5Text.setBackgroundColor(MainActivity.systolicColor(context, max5sys));
            avgSys5Text.setText(String.format("%.1f", sum5sys).replace(",", "."));
            avgSys5Text.setBackgroundColor(MainActivity.systolicColor(context, (int) sum5sys));
            minDia5Text.setText(String.valueOf(min5dia));
            minDia5Text.setBackgroundColor(MainActivity.diastolicColor(context, min5dia));
            maxDia5Text.setText(String.valueOf(max5dia));
            maxDia5Text.setBackgroundColor(MainActivity.diastolicColor(context, max5dia));
            avgDia5Text.setText(String.format("%.1f", sum5dia).replace(",", "."));
            avgDia5Text.setBackgroundColor(MainActivity.diastolicColor(context, (int) sum5dia));
            minPulse5Text.setText(String.valueOf(min5pulse));
            maxPulse5Text.setText(String.valueOf(max5pulse));
            avgPulse5Text.setText(String.format("%.1f", sum5pulse).replace(",", "."));
        }

    }

    /**
     * Binds every view, opens the database and fills the period spinner. Statistics are not loaded
     * here; loadStatistics is only called from PeriodListener, which onStart attaches.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned first because the theme check and the helpers below use it.
        context = this;

        // The theme is set before super.onCreate and setContentView so the inflated layout uses
        // it. The dark theme setting takes precedence over the TV theme.
        if (MainActivity.darkTheme) {
            setTheme(R.style.DarkTheme);
        } else if (DeviceUtils.isTv(this)) {
            setTheme(R.style.AppThemeTV);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);

        // Only the database the helper opens is kept; it is closed again in onDestroy.
        DiaryDbHelper dbHelper = new DiaryDbHelper(this);
        db = dbHelper.getReadableDatabase();

        timeSelectSpinner = findViewById(R.id.spnTimeSelect);
        llTotal = findViewById(R.id.llTotal);
        minSysText = findViewById(R.id.txtMinSys);
        minDiaText = findViewById(R.id.txtMinDia);
        minPulseText = findViewById(R.id.txtMinPulse);
        maxSysText = findViewById(R.id.txtMaxSys);
        maxDiaText = findViewById(R.id.txtMaxDia);
        maxPulseText = findViewById(R.id.txtMaxPulse);
        avgSysText = findViewById(R.id.txtAvgSys);
        avgDiaText = findViewById(R.id.txtAvgDia);
        avgPulseText = findViewById(R.id.txtAvgPulse);

        stddevSysText = findViewById(R.id.txtStddevSys);
        stddevDiaText = findViewById(R.id.txtStddevDia);
        stddevPulseText = findViewById(R.id.txtStddevPulse);
        rangeSysLowText = findViewById(R.id.txtRangeSysLow);
        rangeSysHighText = findViewById(R.id.txtRangeSysHigh);
        rangeDiaLowText = findViewById(R.id.txtRangeDiaLow);
        rangeDiaHighText = findViewById(R.id.txtRangeDiaHigh);

        // Morning, afternoon, evening and night panels bind to suffixes 1 to 4, matching the
        // timeGroup values in loadStatistics.
        llMorning = findViewById(R.id.llMorning);
        counter1Text = findViewById(R.id.txtCountMorning);
        minSys1Text = findViewById(R.id.txtMinSysMorning);
        maxSys1Text = findViewById(R.id.txtMaxSysMorning);
        avgSys1Text = findViewById(R.id.txtAvgSysMorning);
        minDia1Text = findViewById(R.id.txtMinDiaMorning);
        maxDia1Text = findViewById(R.id.txtMaxDiaMorning);
        avgDia1Text = findViewById(R.id.txtAvgDiaMorning);
        minPulse1Text = findViewById(R.id.txtMinPulseMorning);
        maxPulse1Text = findViewById(R.id.txtMaxPulseMorning);
        avgPulse1Text = findViewById(R.id.txtAvgPulseMorning);

        llAfternoon = findViewById(R.id.llAfternoon);
        counter2Text = findViewById(R.id.txtCountAfternoon);
        minSys2Text = findViewById(R.id.txtMinSysAfternoon);
        maxSys2Text = findViewById(R.id.txtMaxSysAfternoon);
        avgSys2Text = findViewById(R.id.txtAvgSysAfternoon);
        minDia2Text = findViewById(R.id.txtMinDiaAfternoon);
        maxDia2Text = findViewById(R.id.txtMaxDiaAfternoon);
        avgDia2Text = findViewById(R.id.txtAvgDiaAfternoon);
        minPulse2Text = findViewById(R.id.txtMinPulseAfternoon);
        maxPulse2Text = findViewById(R.id.txtMaxPulseAfternoon);
        avgPulse2Text = findViewById(R.id.txtAvgPulseAfternoon);

        llEvening = findViewById(R.id.llEvening);
        counter3Text = findViewById(R.id.txtCountEvening);
        minSys3Text = findViewById(R.id.txtMinSysEvening);
        maxSys3Text = findViewById(R.id.txtMaxSysEvening);
        avgSys3Text = findViewById(R.id.txtAvgSysEvening);
        minDia3Text = findViewById(R.id.txtMinDiaEvening);
        maxDia3Text = findViewById(R.id.txtMaxDiaEvening);
        avgDia3Text = findViewById(R.id.txtAvgDiaEvening);
        minPulse3Text = findViewById(R.id.txtMinPulseEvening);
        maxPulse3Text = findViewById(R.id.txtMaxPulseEvening);
        avgPulse3Text = findViewById(R.id.txtAvgPulseEvening);

        llNight = findViewById(R.id.llNight);
        counter4Text = findViewById(R.id.txtCountNight);
        minSys4Text = findViewById(R.id.txtMinSysNight);
        maxSys4Text = findViewById(R.id.txtMaxSysNight);
        avgSys4Text = findViewById(R.id.txtAvgSysNight);
        minDia4Text = findViewById(R.id.txtMinDiaNight);
        maxDia4Text = findViewById(R.id.txtMaxDiaNight);
        avgDia4Text = findViewById(R.id.txtAvgDiaNight);
        minPulse4Text = findViewById(R.id.txtMinPulseNight);
        maxPulse4Text = findViewById(R.id.txtMaxPulseNight);
        avgPulse4Text = findViewById(R.id.txtAvgPulseNight);

        // Monday to Saturday bind to suffixes 6 to 11 and Sunday to 5, matching the shifted
        // DAY_OF_WEEK values.
        llMonday = findViewById(R.id.llMonday);
        counter6Text = findViewById(R.id.txtCountMonday);
        minSys6Text = findViewById(R.id.txtMinSysMonday);
        maxSys6Text = findViewById(R.id.txtMaxSysMonday);
        avgSys6Text = findViewById(R.id.txtAvgSysMonday);
        minDia6Text = findViewById(R.id.txtMinDiaMonday);
        maxDia6Text = findViewById(R.id.txtMaxDiaMonday);
        avgDia6Text = findViewById(R.id.txtAvgDiaMonday);
        minPulse6Text = findViewById(R.id.txtMinPulseMonday);
        maxPulse6Text = findViewById(R.id.txtMaxPulseMonday);
        avgPulse6Text = findViewById(R.id.txtAvgPulseMonday);

        llTuesday = findViewById(R.id.llTuesday);
        counter7Text = findViewById(R.id.txtCountTuesday);
        minSys7Text = findViewById(R.id.txtMinSysTuesday);
        maxSys7Text = findViewById(R.id.txtMaxSysTuesday);
        avgSys7Text = findViewById(R.id.txtAvgSysTuesday);
        minDia7Text = findViewById(R.id.txtMinDiaTuesday);
        maxDia7Text = findViewById(R.id.txtMaxDiaTuesday);
        avgDia7Text = findViewById(R.id.txtAvgDiaTuesday);
        minPulse7Text = findViewById(R.id.txtMinPulseTuesday);
        maxPulse7Text = findViewById(R.id.txtMaxPulseTuesday);
        avgPulse7Text = findViewById(R.id.txtAvgPulseTuesday);

        llWednesday = findViewById(R.id.llWednesday);
        counter8Text = findViewById(R.id.txtCountWednesday);
        minSys8Text = findViewById(R.id.txtMinSysWednesday);
        maxSys8Text = findViewById(R.id.txtMaxSysWednesday);
        avgSys8Text = findViewById(R.id.txtAvgSysWednesday);
        minDia8Text = findViewById(R.id.txtMinDiaWednesday);
        maxDia8Text = findViewById(R.id.txtMaxDiaWednesday);
        avgDia8Text = findViewById(R.id.txtAvgDiaWednesday);
        minPulse8Text = findViewById(R.id.txtMinPulseWednesday);
        maxPulse8Text = findViewById(R.id.txtMaxPulseWednesday);
        avgPulse8Text = findViewById(R.id.txtAvgPulseWednesday);

        llThursday = findViewById(R.id.llThursday);
        counter9Text = findViewById(R.id.txtCountThursday);
        minSys9Text = findViewById(R.id.txtMinSysThursday);
        maxSys9Text = findViewById(R.id.txtMaxSysThursday);
        avgSys9Text = findViewById(R.id.txtAvgSysThursday);
        minDia9Text = findViewById(R.id.txtMinDiaThursday);
        maxDia9Text = findViewById(R.id.txtMaxDiaThursday);
        avgDia9Text = findViewById(R.id.txtAvgDiaThursday);
        minPulse9Text = findViewById(R.id.txtMinPulseThursday);
        maxPulse9Text = findViewById(R.id.txtMaxPulseThursday);
        avgPulse9Text = findViewById(R.id.txtAvgPulseThursday);

        llFriday = findViewById(R.id.llFriday);
        counter10Text = findViewById(R.id.txtCountFriday);
        minSys10Text = findViewById(R.id.txtMinSysFriday);
        maxSys10Text = findViewById(R.id.txtMaxSysFriday);
        avgSys10Text = findViewById(R.id.txtAvgSysFriday);
        minDia10Text = findViewById(R.id.txtMinDiaFriday);
        maxDia10Text = findViewById(R.id.txtMaxDiaFriday);
        avgDia10Text = findViewById(R.id.txtAvgDiaFriday);
        minPulse10Text = findViewById(R.id.txtMinPulseFriday);
        maxPulse10Text = findViewById(R.id.txtMaxPulseFriday);
        avgPulse10Text = findViewById(R.id.txtAvgPulseFriday);

        llSaturday = findViewById(R.id.llSaturday);
        counter11Text = findViewById(R.id.txtCountSaturday);
        minSys11Text = findViewById(R.id.txtMinSysSaturday);
        maxSys11Text = findViewById(R.id.txtMaxSysSaturday);
        avgSys11Text = findViewById(R.id.txtAvgSysSaturday);
        minDia11Text = findViewById(R.id.txtMinDiaSaturday);
        maxDia11Text = findViewById(R.id.txtMaxDiaSaturday);
        avgDia11Text = findViewById(R.id.txtAvgDiaSaturday);
        minPulse11Text = findViewById(R.id.txtMinPulseSaturday);
        maxPulse11Text = findViewById(R.id.txtMaxPulseSaturday);
        avgPulse11Text = findViewById(R.id.txtAvgPulseSaturday);

        llSunday = findViewById(R.id.llSunday);
        counter5Text = findViewById(R.id.txtCountSunday);
        minSys5Text = findViewById(R.id.txtMinSysSunday);
        maxSys5Text = findViewById(R.id.txtMaxSysSunday);
        avgSys5Text = findViewById(R.id.txtAvgSysSunday);
        minDia5Text = findViewById(R.id.txtMinDiaSunday);
        maxDia5Text = findViewById(R.id.txtMaxDiaSunday);
        avgDia5Text = findViewById(R.id.txtAvgDiaSunday);
        minPulse5Text = findViewById(R.id.txtMinPulseSunday);
        maxPulse5Text = findViewById(R.id.txtMaxPulseSunday);
        avgPulse5Text = findViewById(R.id.txtAvgPulseSunday);

        // The weight effect panel and its two lines are filled only when the slope can be
        // computed.
        llEffectWeight = findViewById(R.id.llEffectWeight);
        txtEffectWeightSys = findViewById(R.id.txtEffectWeightSys);
        txtEffectWeightDia = findViewById(R.id.txtEffectWeightDia);

        // Read here so that the saved period can be restored into the spinner below and written
        // back by PeriodListener.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The list order defines the codes 0 to 4 that PeriodListener switches on; reordering
        // these entries would change which date range each label selects.
        List<String> spnTimeFrames = new ArrayList<>();

        spnTimeFrames.add(0, getString(R.string.allvalues));
        spnTimeFrames.add(1, getString(R.string.lastyear));
        spnTimeFrames.add(2, getString(R.string.lastquarter));
        spnTimeFrames.add(3, getString(R.string.lastmonth));
        spnTimeFrames.add(4, getString(R.string.lastweek));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, spnTimeFrames);
        timeSelectSpinner.setAdapter(adapter);
        // Restores the saved period, falling back to 0, the all-values entry, when nothing has
        // been stored yet.
        timeSelectSpinner.setSelection(preferences.getInt("Period", 0));
    }

    /**
     * Print is offered only on KitKat or newer, not on TV, and not when DeviceUtils reports
     * printing as unavailable.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.statistics_menu, menu);

        boolean hasPrint = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
            !DeviceUtils.isTv(context) &&
            !DeviceUtils.isPrintUnavailable(context);

        menu.findItem(R.id.action_print).setVisible(hasPrint);

        // Under the dark theme the print item gets the white icon.
        if (MainActivity.darkTheme) {
            menu.findItem(R.id.action_print).setIcon(
                    getResources().getDrawable(R.drawable.baseline_print_white_24));
        }

        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Closes the database opened in onCreate, after the framework's own teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        db.close();
    }


    /**
     * Handles only the print item; any other item returns false, reporting it as not consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_print) {
            // PrintManager exists only from KitKat on, so the check repeats the menu condition.
            // The item still counts as handled on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                // The job is named with the app name string, and null print attributes leave the
                // print dialog at its defaults.
                printManager.print(getString(R.string.app_name), new DiaryPrintAdapter(this, 2, ""), null);
            }
            return true;
        }

        return false;
    }

    /**
     * The listener is attached after onCreate has set the saved selection. Statistics appear only
     * once the spinner reports a selection to PeriodListener.
     */
    @Override
    protected void onStart() {
        super.onStart();

        timeSelectSpinner.setOnItemSelectedListener(new PeriodListener());
    }

    /**
     * Detaching the listener means selection events while stopped neither query the database nor
     * write the preference.
     */
    @Override
    protected void onStop() {
        super.onStop();

        timeSelectSpinner.setOnItemSelectedListener(null);
    }

    /**
     * Turns the chosen spinner entry into a start date string, reloads the statistics for it and
     * saves the choice.
     */
    class PeriodListener implements android.widget.AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(android.widget.AdapterView<?> adapterView, View view, int i, long l) {
            // Starts at the current moment; cases 1 to 4 step back from it, while case 0 replaces
            // it.
            Calendar reportsFrom = Calendar.getInstance();

            // The row id is used as the period code. For an ArrayAdapter the id equals the
            // position, so it follows the list order set in onCreate.
            int selectedTimeFrame = (int) l;

            switch (selectedTimeFrame) {
                case 0:    // all values
                    // A start date far earlier than any realistic diary entry, so the textual
                    // comparison keeps every row.
                    reportsFrom = new GregorianCalendar(1900, Calendar.JANUARY, 1);
                    break;
                case 1:    // last year
                    // Calendar.add keeps the day of month where possible and adjusts it when the
                    // target month is shorter.
                    reportsFrom.add(Calendar.YEAR, -1);
                    break;
                case 2:    // last quarter
                    reportsFrom.add(Calendar.MONTH, -3);
                    break;
                case 3:    // last month
                    reportsFrom.add(Calendar.MONTH, -1);
                    break;
                case 4:    // last week
                    // Seven days back; for example, on day 15 of a month this yields day 8 of the
                    // same month.
                    reportsFrom.add(Calendar.DAY_OF_MONTH, -7);
                    break;
                // Any other id leaves reportsFrom at now, which after the midnight reset below
                // covers only today.
                default:
                    break;
            }

            // Hour and minute are fixed to 00:00 so the whole first day is included. Zero padding
            // keeps string order in step with date order, and MONTH is zero-based, hence the + 1.
            String fromDate = String.format("%04d-%02d-%02dT%02d:%02d:00",
                    reportsFrom.get(Calendar.YEAR),
                    reportsFrom.get(Calendar.MONTH) + 1,
                    reportsFrom.get(Calendar.DAY_OF_MONTH),
                    0,
                    0
            );

            // Statistics are loaded before the preference is written, so the stored period always
            // matches one that has already been shown.
            loadStatistics(fromDate);

            // apply writes in the background; onCreate reads this value back the next time the
            // activity starts.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("Period", selectedTimeFrame);
            editor.apply();
        }

        /**
         * Nothing is cleared here, so the last statistics stay on screen.
         */
        @Override
        public void onNothingSelected(android.widget.AdapterView<?> adapterView) {

        }
    }
}
