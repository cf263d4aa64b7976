/*
 * Formats dates for display, giving a relative age such as "5 minutes ago" for recent times and
 * falling back to weekday or calendar-date text, and counts whole days between two dates.
 */
package selveria.c3d.core.common.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CDateUtilities {

    public final static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    public final static SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static String getModificationDate(Date date) {
        if (date == null)
            return "";

        Calendar currentCal = Calendar.getInstance();
        Calendar txDateCal = Calendar.getInstance();
        txDateCal.setTimeInMillis(date.getTime());
        // Holds the given date, not the current one, and this is what the formats below print.
        Date currentDate = txDateCal.getTime();
        // A date in the future gives a negative difference, so it falls into the "just now"
        // branch.
        long diff = System.currentTimeMillis() - date.getTime();
        long diffMinutes = diff / (60 * 1000);
        // Just now
        if (diffMinutes < 1) {
            return "just now";
            // 1 minute ago
        } else if (diffMinutes < 2) {
            return "1 minute ago";
            // in minutes
        } else if (diffMinutes < 60) {
            return diffMinutes + " minutes ago";
        }
        long diffHours = diffMinutes / 60;
        // 1 hour ago
        if (diffHours < 2) {
            return "1 hour ago";
            // in hours
        } else if (diffHours < currentCal.get(Calendar.HOUR_OF_DAY)) {
            return diffHours + " hours ago";
        }
        // in days
        long diffDays = diffHours / 24;
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, so the weekday text is limited by how
        // far into the week today is.
        if (diffDays < currentCal.get(Calendar.DAY_OF_WEEK)) {
            return new SimpleDateFormat("EEEE 'at' HH:mm aa").format(currentDate);
        }

        long diffMonth = diffDays / 30;
        // Calendar.MONTH is zero-based, so in January this branch is never taken.
        if (diffMonth < currentCal.get(Calendar.MONTH)) {
            return new SimpleDateFormat("MMMM dd 'at' HH:mm aa").format(currentDate);
        }
        return new SimpleDateFormat("MMMM dd, yyyy 'at' HH:mm aa").format(currentDate);
    }


    /**
     * Returns null if either date is null. TimeUnit.convert truncates, so 36 hours counts as 1
     * day, and the result is negative when toDate comes first.
     */
    public static Long numberOfDays(Date fromDate, Date toDate) {
        Long numberOfDays = null;
        if (fromDate != null && toDate != null) {
            long diff = toDate.getTime() - fromDate.getTime();

            numberOfDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        }
        return numberOfDays;
    }

}
