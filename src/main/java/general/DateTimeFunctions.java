/*
 * Date and string helpers built on java.util.Date and SimpleDateFormat, using the device clock
 * rather than the Registry-based estimate. DATEFORMAT is the shared layout for the UTC strings
 * produced and parsed here. Formatters that never set a zone work in the device's default zone
 * even when given this same layout. Most methods swallow or publish exceptions and return "", null
 * or -1.
 */
package general;

import exceptions.ExceptionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateTimeFunctions {

    /**
     * No zone designator or fractional seconds, so the zone of a string in this layout depends on
     * which formatter reads or wrote it.
     */
    static final String DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Same patterns as DateManagement.DateFormat apart from having no DBFormat.
     */
    public static class DateFormat
    {
        public static String Date =  "yyyy-MM-dd";
        public static String DateTime =  "yyyy-MM-dd HH:mm";
        public static String ShortDate =  "dd LLL hh:mm aa";
        public static String FullDateFormatted =  "dd LLL yy, hh:mm aa";
        public static String DateOnly =  "dd LLL yy";
        public static String Time =  "hh:mm aa";
        public static String TimeSecs =  "hh:mm:ss aa";
        public static String Default =  "yyyy-MM-dd HH:mm:ss";
    }

    /**
     * Round-trips through a seconds-precision string, so the returned Date has its milliseconds
     * truncated to zero.
     */
    public static Date GetUTCDateTimeAsDate()
    {
        String StringVal = GetUTCDateTimeAsString();
        return StringUTCDateToLocalDate(StringVal);
    }

    public static String GetUTCDateTimeAsString()
    {
        SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT, Locale.ROOT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    /**
     * Formats now in the device zone; an invalid pattern throws and is silently ignored, returning
     * "".
     */
    public static String GetLocalDateAsString(String pFormat)
    {
        String stringVal = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pFormat, Locale.getDefault());
            stringVal = sdf.format(new Date());
        }catch (Exception e) {}
        return stringVal;
    }

    /**
     * Text containing "1900-01-01" is treated as no date and returns null. Parsing sets no zone,
     * so the text is read as device-local time. Only ParseException is caught, so a null pDate
     * throws to the caller.
     */
    public static Date StringDateToDate(String pDate)
    {
        Date DateVal = null;
        try {
            if (!pDate.contains("1900-01-01")) {
                SimpleDateFormat dateFormat = new SimpleDateFormat(DATEFORMAT, Locale.ROOT);
                DateVal = dateFormat.parse(pDate);
            }
        }catch (ParseException e) { }
        return DateVal;
    }

    /**
     * Same as above with the caller's pattern; an invalid pattern throws IllegalArgumentException
     * to the caller.
     */
    public static Date StringDateToDate(String pDate,String pFormat)
    {
        Date DateVal = null;
        try {
            if (!pDate.contains("1900-01-01")) {
                SimpleDateFormat dateFormat = new SimpleDateFormat(pFormat, Locale.ROOT);
                DateVal = dateFormat.parse(pDate);
            }
        }catch (ParseException e) {}
        return DateVal;
    }

    /**
     * Reads the text as UTC wall time, so "…T10:00:00" becomes the instant 10:00 UTC whatever the
     * device zone.
     */
    public static Date StringUTCDateToLocalDate(String StringVal)
    {
        Date localDate = null;
        try {
            SimpleDateFormat format = new SimpleDateFormat(DATEFORMAT, Locale.getDefault());
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            localDate = format.parse(StringVal);
        }catch (ParseException e) { ExceptionManager.Publish(e, "DateTimeFunctions", "StringDateToLocalDate"); }
        return localDate;
    }

    /**
     * No zone is set, so the millis are rendered in the device's default zone.
     */
    public static String UTCDateToLocalDate(long pUTCDate, String pFormat)
    {
        String stringVal = "";
        try {
            SimpleDateFormat format = new SimpleDateFormat(pFormat, Locale.ROOT);
            stringVal = format.format(new Date(pUTCDate));
        }catch (Exception e) { ExceptionManager.Publish(e, "DateTimeFunctions", "StringUTCDateToLocalDate"); }
        return stringVal;
    }

    /**
     * Writes in UTC; a null date becomes now.
     */
    public static String LocalDateToUTCString(Date localDate)
    {
        String localString = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT, Locale.ROOT);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date date = localDate != null ? localDate : new Date();
            localString = sdf.format(date);
        }catch (Exception e) { ExceptionManager.Publish(e, "DateTimeFunctions", "LocalDateToUTCString"); }
        return localString;
    }

    /**
     * A null dateVal throws inside format and yields "". The default locale localises month and
     * AM/PM text.
     */
    public static String DateToString(Date dateVal, String format)
    {
        String StringDate = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
            StringDate = sdf.format(dateVal);
        }catch (Exception e) { ExceptionManager.Publish(e, "DateTimeFunctions", "DateToString"); }
        return StringDate;
    }

    /**
     * Returns defDate unchanged when dateVal is null.
     */
    public static String DateToString(Date dateVal, String format, String defDate)
    {
        String StringDate = "";
        try {
            if (dateVal != null) {
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
                StringDate = sdf.format(dateVal);
            }else{
                StringDate = defDate;
            }
        }catch (Exception e) { ExceptionManager.Publish(e, "DateTimeFunctions", "DateToString"); }
        return StringDate;
    }

    /**
     * Only values above 60 are split, so 60 gives "60 mins", 61 gives "1 hrs 1 mins" and 125 gives
     * "2 hrs 5 mins".
     */
    public static String MinutesToString(int minutes)
    {
        String StringDate = "";
        try {

            if(minutes > 60) {
                int hours, mins;
                hours = minutes/60;
                mins = minutes - (hours*60);

                StringDate = String.valueOf(hours) + " hrs " + String.valueOf(mins) + " mins";
            }
            else{
                StringDate = String.valueOf(minutes) + " mins";
            }
        }catch (Exception e) { ExceptionManager.Publish(e, "DateTimeFunctions", "DateToString"); }
        return StringDate;
    }

    /**
     * Uses DATEFORMAT but sets no zone, so the text is device-local time rather than UTC.
     */
    public static String GetDateAsString(long milliseconds) {
        String stringVal = "";
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATEFORMAT, Locale.ROOT);
            Date date = new Date(milliseconds);
            stringVal = dateFormat.format(date);
        } catch(Exception e){ ExceptionManager.Publish(e, "DateTimeFunctions", "GetDateAsString"); }

        return stringVal;
    }
    public static String GetDateAsString(long milliseconds, String pFormat) {
        String stringVal = "";
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(pFormat, Locale.ROOT);
            Date date = new Date(milliseconds);
            stringVal = dateFormat.format(date);
        } catch(Exception e){ ExceptionManager.Publish(e, "DateTimeFunctions", "GetDateAsString"); }

        return stringVal;
    }

    /**
     * The id is UserID plus a UTC timestamp to the second, so two calls by one user in the same
     * second give the same id.
     */
    public static String UIDFromDate() {
        String uid = "";
        try {
            // Twelve digits, two per field from year to second.
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String UTCDate = sdf.format(new Date());
            // The stamp is appended directly to UserID with no separator.
            uid = Registry.GetInstance().GetAttributeAsString("UserID") + UTCDate;
        } catch(Exception e){ ExceptionManager.Publish(e, "DateTimeFunctions", "UIDFromDate"); }

        return uid;
    }

    /**
     * Get a diff between two dates in seconds
     * @param oldDate the earlier date
     * @param newDate the later date
     * @return the difference in seconds, or -1 on error
     */
    public static long DateDiff(Date oldDate, Date newDate)
    {
        long diff = -1;
        try {
            diff = newDate.getTime() - oldDate.getTime();
            // toSeconds truncates toward zero, e.g. 1999 ms gives 1; a gap of -1000 to -1999 ms
            // also yields -1.
            diff = TimeUnit.MILLISECONDS.toSeconds(diff);
        } catch (Exception e) {
            ExceptionManager.Publish(e, "DateTimeFunctions", "DateDiff");
            diff = -1;
        }

        return diff;
    }

    /**
     * Splits seconds into days, hours, minutes and seconds, then folds the days back into hours,
     * so hours can exceed 24. For example, 93,784 s gives "26h:3m:4s" with pattern 1 and "26h:3m"
     * otherwise. Negative input yields negative parts, and failures return "".
     */
    public static String SecondsFormatter(long totalSeconds, int pattern) {
        String strVal = "";

        try {
            final long MINUTES_IN_AN_HOUR = 60;
            final long SECONDS_IN_A_MINUTE = 60;
            final long HOURS_IN_A_DAY = 24;

            long seconds = totalSeconds;
            long minutes = seconds / SECONDS_IN_A_MINUTE;
            seconds -= minutes * SECONDS_IN_A_MINUTE;

            long hours = minutes / MINUTES_IN_AN_HOUR;
            minutes -= hours * MINUTES_IN_AN_HOUR;

            long days = hours / HOURS_IN_A_DAY;
            hours -= days * HOURS_IN_A_DAY;

            switch (pattern)
            {
                case 1: strVal = String.valueOf(days * HOURS_IN_A_DAY + hours) + "h:" + String.valueOf(minutes) + "m:" + String.valueOf(seconds) + "s"; break;
                case 2: strVal = String.valueOf(days * HOURS_IN_A_DAY + hours) + "h:" + String.valueOf(minutes) + "m"; break;
                default: strVal = String.valueOf(days * HOURS_IN_A_DAY + hours) + "h:" + String.valueOf(minutes) + "m"; break;
            }
        } catch (Exception e) { }
        return  strVal;
    }
}
