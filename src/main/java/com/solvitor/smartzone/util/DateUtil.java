/*
 * Converts between epoch milliseconds, compact keys (dates as yyyyMMdd, times as HHmmss) and
 * display strings. init(Context) must run first: it loads the two format patterns and the weekday
 * names from resources and creates the shared calendar that the millisecond formatters and
 * getWeekdayName reuse. It runs its body only once because it checks whether the calendar is
 * already set. The key-based formatters cut fixed substrings and never touch the calendar, while
 * the current- and past-date helpers format through shared SimpleDateFormat instances while
 * holding the tempDate lock.
 */
package com.solvitor.smartzone.util;

import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.DAY_OF_WEEK;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.YEAR;

import android.content.Context;
import android.content.res.Resources;

import com.solvitor.smartzone.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateUtil {
    /**
     * DAY_MILLIS equals ONE_DAY_MILLIS; each other constant is an exact multiple of 86,400,000 ms:
     * 3, 6, 7 and 12 days.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private static final long ONE_DAY_MILLIS = 86400000L;
    private static final long WEEK_MILLIS = 604800000L;
    private static final long THREE_DAYS_MILLIS = 259200000L;
    private static final long SIX_DAYS_MILLIS = 518400000L;
    private static final long TWELVE_DAYS_MILLIS = 1036800000L;
    
    // 格式化日期
    private static String dateFormatPattern;
    private static String dateTimeFormatPattern;
	private static String[] weekNames;
	/**
	 * Reused by every key helper below; its monitor also guards the shared SimpleDateFormat
	 * instances during formatting and parsing.
	 */
	private static Date tempDate = new Date();
    private static SimpleDateFormat dateKeyFormat = new SimpleDateFormat("yyyyMMdd");
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
    private static SimpleDateFormat dateTimeKeyFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    private static Calendar calendar;

    public static void init(Context context) {
    	if (calendar == null) {
			Resources res = context.getResources();
			calendar = new GregorianCalendar();
			dateFormatPattern = res.getString(R.string.date_format);
			dateTimeFormatPattern = res.getString(R.string.str_date_format);
			// Sized so that Calendar's DAY_OF_WEEK values, SUNDAY = 1 through SATURDAY = 7, index
			// it directly; slot 0 stays null.
			weekNames = new String[8];
			weekNames[0] = null;
			weekNames[Calendar.SUNDAY] = res.getString(R.string.week_sun);
			weekNames[Calendar.MONDAY] = res.getString(R.string.week_mon);
			weekNames[Calendar.TUESDAY] = res.getString(R.string.week_tue);
			weekNames[Calendar.WEDNESDAY] = res.getString(R.string.week_wed);
			weekNames[Calendar.THURSDAY] = res.getString(R.string.week_thu);
			weekNames[Calendar.FRIDAY] = res.getString(R.string.week_fri);
			weekNames[Calendar.SATURDAY] = res.getString(R.string.week_sat);

		}
	}
    public static String getWeekName(int dayOfWeek) {
    	return dayOfWeek > 0 && dayOfWeek <= 8 ? weekNames[dayOfWeek] : "unknown";
    }
    
    public static String formatDateKey(long milliseconds) {
    	calendar.setTimeInMillis(milliseconds);
		// Calendar.MONTH is zero-based, hence the +1: March is 2 internally and prints as 03.
		return String.format("%04d%02d%02d", calendar.get(YEAR), calendar.get(MONTH) + 1, calendar.get(DAY_OF_MONTH));
    }

    public static String formatDateKey(String dateKey) {
        return formatDateKeyWithDashesPlain(dateKey);
    }

    public static String formatDate(long milliseconds) {
    	calendar.setTimeInMillis(milliseconds);
		// The date_format resource receives three ints in year, month, day order, so its pattern
		// must use integer conversions such as %d.
		return String.format(dateFormatPattern, calendar.get(YEAR), calendar.get(MONTH) + 1, calendar.get(DAY_OF_MONTH));
    }

    public static String formatDate(String dateKey) {
        return formatDateKeyWithDashes(dateKey);
    }
    
    /**
     * Precondition: dateKey has at least 8 characters. The year, month and day slices are passed
     * as strings to the str_date_format pattern.
     */
    public static String formatDateKeyWithDashes(String dateKey) {
    	return String.format(dateTimeFormatPattern, dateKey.substring(0, 4), dateKey.substring(4, 6), dateKey.substring(6, 8));
    }
    
    /**
     * Plain form of the slicing above, turning a yyyyMMdd key into yyyy-MM-dd.
     */
    public static String formatDateKeyWithDashesPlain(String dateKey) {
        return String.format("%s-%s-%s", dateKey.substring(0, 4), dateKey.substring(4, 6), dateKey.substring(6, 8));
    }

	public static String formatTime(long milliseconds) {
		calendar.setTimeInMillis(milliseconds);
		return String.format("%02d:%02d", calendar.get(HOUR_OF_DAY), calendar.get(MINUTE));
	}

    public static String formatTime(String timeKey) {
        return formatTimeKey(timeKey);
    }

    public static String formatTimeKey(String timeKey) {
        // Keeps hours and minutes and drops seconds, so "093015" becomes "09:30".
        return String.format("%s:%s", timeKey.substring(0, 2), timeKey.substring(2, 4));
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // 获取当前日期(年月日)
    public static String currentDateKey() {
        synchronized (tempDate){
            tempDate.setTime(System.currentTimeMillis());
            return dateKeyFormat.format(tempDate);
        }
    }
    // 获取当前时间(时分秒)
    public static String currentTimeKey() {
        synchronized (tempDate){
            tempDate.setTime(System.currentTimeMillis());
            return timeFormat.format(tempDate);
        }
    }

    // 获取昨天(年月日)
    public static String yesterdayDateKey() {

        long currentMillis = System.currentTimeMillis();

        synchronized (tempDate){
            // Subtracts fixed 24-hour spans from now. The result is the date, in the formatter's
            // default time zone, on which that instant falls.
            tempDate.setTime(currentMillis - ONE_DAY_MILLIS);

            return dateKeyFormat.format(tempDate);
        }

    }
    // 获取3天前(年月日)
    public static String threeDaysAgoDateKey() {

        long currentMillis = System.currentTimeMillis();

        synchronized (tempDate){
            tempDate.setTime(currentMillis - THREE_DAYS_MILLIS);

            return dateKeyFormat.format(tempDate);
        }

    }
    // 获取6天前(年月日)
    public static String sixDaysAgoDateKey() {

        long currentMillis = System.currentTimeMillis();

        synchronized (tempDate){
            tempDate.setTime(currentMillis - SIX_DAYS_MILLIS);

            return dateKeyFormat.format(tempDate);
        }

    }
    // 获取12天前(年月日)
    public static String twelveDaysAgoDateKey() {

        long currentMillis = System.currentTimeMillis();

        synchronized (tempDate){
            tempDate.setTime(currentMillis - TWELVE_DAYS_MILLIS);

            return dateKeyFormat.format(tempDate);
        }

    }
    // 获取一星期前(年月日)
    public static String weekAgoDateKey() {

        long currentMillis = System.currentTimeMillis();

        synchronized (tempDate){
            tempDate.setTime(currentMillis - WEEK_MILLIS);

            return dateKeyFormat.format(tempDate);
        }

    }
    // 获取一年前(年月日)
    public static String yearAgoDateKey() {

        long currentMillis = System.currentTimeMillis();

        synchronized (tempDate){
            // Counts back 365 days of 24 hours rather than one calendar year.
            tempDate.setTime(currentMillis - 365 * DAY_MILLIS);

            return dateKeyFormat.format(tempDate);
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////


    /**
     * 截取一串日期的年
     * @param dateKey
     * @return
     */
    public static int getYearFromString(String dateKey){
        // Returns 0 when the key is null, too short or not numeric; the error is logged only in
        // debuggable builds. The month and day getters below follow the same rule for their
        // slices.
        int year = 0;
        try{
            year = Integer.parseInt(dateKey.substring(0, 4));
        }catch(Exception e) {
            DebugLog.debug(DebugLog.TAG_TEST, "getYearFromString: error: ", e);
        }
        return year;
    }
    /**
     * 截取一串日期的月
     * @param dateKey
     * @return
     */
    public static int getMonthFromString(String dateKey){
        int month=0;
        try{
            month = Integer.parseInt(dateKey.substring(4, 6));
        }catch(Exception e) {
            DebugLog.debug(DebugLog.TAG_TEST, "getMonthFromString: error: ", e);
        }
        return month;
    }
    /**
     * 截取一串日期的日
     * @param dateKey
     * @return
     */
    public static int getDayFromString(String dateKey){
        int day = 0;
        try{
            day = Integer.parseInt(dateKey.substring(6, 8));
        }catch(Exception e) {
            DebugLog.debug(DebugLog.TAG_TEST, "getDayFromString: error: ", e);
        }
        return day;
    }

    
    public static String getWeekdayName(String dateKey) {
    	String weekdayName = "unknown";
    	try {
			synchronized (tempDate){
				// Parsing happens under the tempDate lock because dateKeyFormat is shared with the
				// key helpers above.
				calendar.setTime(dateKeyFormat.parse(dateKey));
			}
			// Any exception, including a key that doesn't parse, leaves the result as "unknown".
			weekdayName = getWeekName(calendar.get(DAY_OF_WEEK));
		} catch (Exception ignore) {
		}
    	return weekdayName;
    }

}
