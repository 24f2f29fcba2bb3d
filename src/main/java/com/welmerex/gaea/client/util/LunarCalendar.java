/*
 * Builds the desktop calendar's strings for a date. getCalendar reads one field from a Gregorian
 * Calendar; for the lunar field it asks ICU's ChineseCalendar for the month, the day and the leap
 * flag, and spells them with the tables below.
 */
package com.welmerex.gaea.client.util;

import android.icu.util.ChineseCalendar;

import java.util.Calendar;
import java.util.Date;

/** Today's date for the desktop's calendar, with the Chinese lunar date. */
public class LunarCalendar {

    private static final int DATE = 0;
    private static final int WEEK = 1;
    private static final int MONTH = 2;
    private static final int YEAR = 3;
    private static final int LUNAR = 4;

    private static final String[] WEEKDAYS = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
    private static final String[] LUNAR_MONTHS = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
    private static final String[] DIGITS = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};

    /** field: 0 day of month ("16"), 1 weekday, 2 month ("12月"), 3 year ("2026年"), 4 lunar date ("冬月廿七"). */
    public static String getCalendar(int field) {
        return getCalendar(field, new Date());
    }

    static String getCalendar(int field, Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        switch (field) {
            case DATE:
                return String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
            case WEEK:
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives the
                // index into WEEKDAYS, which starts at Sunday.
                return WEEKDAYS[cal.get(Calendar.DAY_OF_WEEK) - 1];
            case MONTH:
                return (cal.get(Calendar.MONTH) + 1) + "月";
            case YEAR:
                return cal.get(Calendar.YEAR) + "年";
            case LUNAR:
                return lunarDate(date);
            default:
                return "";
        }
    }

    /** The lunar month and day, e.g. "闰六月初一", computed by ICU's Chinese calendar. */
    static String lunarDate(Date date) {
        try {
            ChineseCalendar cc = new ChineseCalendar(date);
            // ICU's MONTH is zero-based, so it indexes LUNAR_MONTHS directly; a leap month keeps
            // the number of the month it repeats and only gets the prefix.
            int month = cc.get(ChineseCalendar.MONTH);
            int day = cc.get(ChineseCalendar.DAY_OF_MONTH);
            boolean leap = cc.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
            return (leap ? "闰" : "") + LUNAR_MONTHS[month] + "月" + lunarDay(day);
        } catch (Throwable e) {
            Log.e("LunarCalendar: " + e);
            return "";
        }
    }

    private static String lunarDay(int day) {
        // Days 1 to 10 take one prefix, 11 to 19 the tens word, and 21 to 29 another prefix, while
        // 20 and 30 are whole words; for day 27 the result is that last prefix plus DIGITS[6].
        if (day <= 10) {
            return "初" + DIGITS[day - 1];
        }
        if (day < 20) {
            return "十" + DIGITS[day - 11];
        }
        if (day == 20) {
            return "二十";
        }
        if (day < 30) {
            return "廿" + DIGITS[day - 21];
        }
        return "三十";
    }
}
