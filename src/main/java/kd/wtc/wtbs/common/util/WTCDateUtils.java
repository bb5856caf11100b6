package kd.wtc.wtbs.common.util;

import java.util.Calendar;
import java.util.Date;

public class WTCDateUtils {

    private WTCDateUtils() {
    }

    /** Today at 00:00. */
    public static Date getDayBegin() {
        return getZeroDate(new Date());
    }

    /** That day at 00:00. */
    public static Date getZeroDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** The date moved by that many days, or null for a null date. */
    public static Date addDays(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    /** The date moved by that amount of a Calendar field, or null for a null date. */
    public static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }
}
