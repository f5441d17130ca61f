/*
 * Estimates the current UTC time and converts between epoch milliseconds, Joda DateTime values and
 * formatted strings. UTCDateNowLong is the root clock: it prefers a server time stored in Registry
 * and advanced by elapsed realtime, then the time of the last location fix, then the device wall
 * clock. UTCDateNow, LocalDateNow and the methods that default a null or zero date to "now" all
 * derive from it. Every method catches its own exceptions, publishes them through ExceptionManager
 * and returns a fallback (0, null, an empty string or the current time) instead of throwing.
 * Further helpers format minute counts as text and map zone abbreviations to zone IDs.
 */
package general;

import android.os.Build;
import android.os.SystemClock;

import exceptions.ExceptionManager;

import gps.LocationService;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

import tracking.solutions.framework.R;

public class DateManagement {
    /**
     * Unit selectors for GetDateDiff's iOutputType; any other value makes it return the raw
     * millisecond difference.
     */
    public static final int DAYS = 0;
    public static final int HOURS = 1;
    public static final int MINUTES = 2;
    public static final int SECONDS = 3;

    /**
     * Returns epoch milliseconds in UTC, or 0 if any step throws.
     */
    public static long UTCDateNowLong()
    {
        long result = 0;
        try {
            long diff = 0;
            // The server branch needs the registry value to differ from -1 and the API level to
            // offer elapsedRealtimeNanos; ServerUnixTime is read as seconds, hence the
            // multiplication by 1000.
            if (Registry.GetInstance().GetAttributeAsLong("ServerUnixTime") != -1 && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // LastSyncDateServerUnixTime is used on the elapsedRealtimeNanos scale, and the
                // nanosecond gap divided by 1,000,000 gives milliseconds since that stamp; e.g.
                // 5,000,000,000 ns elapsed adds 5000 ms. Elapsed realtime does not follow changes
                // to the user's wall clock, and Math.abs keeps the offset non-negative.
                diff = Math.abs((SystemClock.elapsedRealtimeNanos() - Registry.GetInstance().GetAttributeAsLong("LastSyncDateServerUnixTime")) / 1000000);
                result = (Registry.GetInstance().GetAttributeAsLong("ServerUnixTime") * 1000) + diff;
            } else if (LocationService.currentBestLocation != null && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Same idea for the last location fix: its UTC time plus the milliseconds elapsed
                // since it was taken.
                diff = Math.abs((SystemClock.elapsedRealtimeNanos() - LocationService.currentBestLocation.getElapsedRealtimeNanos()) / 1000000);
                result = LocationService.currentBestLocation.getTime() + diff;
            } else {
                // Used when neither earlier branch applies, so the result then follows the
                // device's own clock.
                result = System.currentTimeMillis();
            }
        }catch (Exception e) {
            ExceptionManager.Publish(e, "DateManagement", "UTCDateNowLong");
        }
        return result;
    }
    /**
     * Wraps the estimated instant in the UTC zone; returns null if construction fails.
     */
    public static DateTime UTCDateNow() {
        DateTime result = null;
        try
        {
            result = new DateTime(UTCDateNowLong(), DateTimeZone.UTC);
        } catch(Exception e) {
            ExceptionManager.Publish(e, "DateManagement", "UTCDateNow");
            result = null;
        }
        return result;
    }
    /**
     * Wraps the given epoch milliseconds in the UTC zone; returns null on failure.
     */
    public static DateTime UTCDate(Long inDate)
    {
        DateTime result = null;
        try
        {
            result = new DateTime(inDate, DateTimeZone.UTC);
        } catch(Exception e) {
            ExceptionManager.Publish(e, "DateManagement", "UTCDate");
        }
        return result;
    }
    /**
     * Parses "yyyy-MM-dd HH:mm:ss" or the same with a 'T' separator, reading the fields as UTC.
     * Any fractional seconds are dropped: "05.250" becomes "05". A null input gives 0 and an empty
     * string gives the current estimated time. A missing time part or a non-numeric field (for
     * example seconds "05Z") throws, is published, and leaves the result at 0.
     */
    public static Long UTCDateLong(String inDate)
    {
        Long result = 0L;
        if (inDate != null) {
            try
            {
                if (!inDate.equals("")) {
                    String[] parts;
                    if (inDate.contains("T"))
                        parts = inDate.split("T");
                    else
                        parts = inDate.split(" ");

                    String[] dateVal = parts[0].split("-");
                    String[] timeVal = parts[1].split(":");
                    String seconds = (timeVal[2].split("\\.").length > 1) ? timeVal[2].split("\\.")[0] : timeVal[2];

                    result = new DateTime(Integer.parseInt(dateVal[0]), Integer.parseInt(dateVal[1]), Integer.parseInt(dateVal[2]), Integer.parseInt(timeVal[0]), Integer.parseInt(timeVal[1]), Integer.parseInt(seconds), DateTimeZone.UTC).getMillis();
                } else {
                    result = UTCDateNow().getMillis();
                }
            } catch(Exception e) {
                ExceptionManager.Publish(e, "DateManagement", "UTCDateLong");
            }
        }
        return result;
    }
    /**
     * UTCDateNow is in the UTC zone, so the string is UTC wall time in database layout.
     */
    public static String UTCDateNowDB()
    {
        String sResult = "";
        try
        {
            sResult = ConverToString(UTCDateNow(), "yyyy-MM-dd HH:mm:ss");
        }
        catch (Exception e){
            ExceptionManager.Publish(e, "DateManagement", "UTCDateNowDB");
        }
        return sResult;
    }
    /**
     * Joda prints in the DateTime's own zone, so the caller's zone decides the wall time shown. A
     * null date becomes the current UTC estimate. An empty or null pattern falls back to "MMM, dd
     * hh:mm a".
     */
    public static String ConverToString(DateTime date, String format)
    {
        String result = "";
        try {
            if (date==null)
                date = UTCDateNow();

            if (format == null || format.equals(""))
                result = DateTimeFormat.forPattern("MMM, dd hh:mm a").print(date);
            else
                result = DateTimeFormat.forPattern(format).print(date);
        }
        catch(Exception e) {
            ExceptionManager.Publish(e, "DateManagement", "ConverToString");
        }
        return result;
    }
    /**
     * Keeps the instant (its millis) unchanged and only switches the zone to UTC. A null input
     * becomes the local now, which is the same instant. The initial UTCDateNow value is what is
     * returned if conversion throws.
     */
    public static DateTime ConverToUTC(DateTime Date)
    {
        DateTime sResult = UTCDateNow();
        try {
            if (Date==null)
                Date = LocalDateNow();

            sResult = new DateTime(Date.getMillis(), DateTimeZone.UTC);
        } catch(Exception err){
            ExceptionManager.Publish(err, "DateManagement", "ConverToStringUTC");
        }
        return sResult;
    }
    /**
     * Formats through java.text with the formatter fixed to UTC; toDate keeps only the instant, so
     * the input's Joda zone does not affect the output.
     */
    public static String ConverToStringUTC(DateTime Date, String format)
    {
        String sResult = "";
        if (format == null || format.equals("")) format = DateFormat.Default;
        try
        {
            if (Date==null) Date = LocalDateNow();

            TimeZone tz = java.util.TimeZone.getTimeZone("UTC");
            SimpleDateFormat dateFormat = new SimpleDateFormat(format);
            dateFormat.setTimeZone(tz);
            sResult = dateFormat.format(Date.toDate());
        } catch(Exception err){
            ExceptionManager.Publish(err, "DateManagement", "ConverToStringUTC");
        }
        return sResult;
    }
    /**
     * A value of 0 means now. Otherwise the millis are wrapped and passed to the DateTime
     * overload, which renders them in the device zone. A null Long fails on unboxing and yields
     * "".
     */
    public static String ConvertToLocalSring(Long Date, String format)
    {
        String sResult = "";
        if (format == null || format.equals("")) format = DateFormat.Default;
        try
        {
            DateTime inDate;
            if (Date==0)
                inDate = UTCDateNow();
            else
                inDate = new DateTime(Date, DateTimeZone.UTC);

            sResult = ConvertToLocalSring(inDate, format);
        } catch(Exception err){
            ExceptionManager.Publish(err, "DateManagement", "ConverToStringUTC");
        }
        return sResult;
    }
    /**
     * A value of 0 returns LocalDateNow; otherwise it returns the same instant viewed in the
     * device's default zone.
     */
    public static DateTime ConvertToLocal(Long Date)
    {
        DateTime result = null;
        try
        {
            if (Date==0)
                result = LocalDateNow();
            else
                result = new DateTime(Date, DateTimeZone.getDefault());
        }
        catch(Exception err){
            ExceptionManager.Publish(err, "DateManagement", "ConvertToLocal");
        }
        return result;
    }

    /**
     * Renders the instant in the device's default zone using the default pattern when none is
     * given; a null date becomes the current estimate.
     */
    public static String ConvertToLocalSring(DateTime inDate, String format)
    {
        String sResult = "";

        if(format == null || format.equals("")) format = DateFormat.Default;

        try
        {
            if (inDate==null) inDate = UTCDateNow();

            // Builds the java.util zone from Joda's default zone ID so both libraries agree on the
            // zone; java.util falls back to GMT for an ID it does not know.
            TimeZone tz = java.util.TimeZone.getTimeZone(DateTimeZone.getDefault().getID());
            SimpleDateFormat dateFormat = new SimpleDateFormat(format);
            dateFormat.setTimeZone(tz);
            sResult = dateFormat.format(inDate.toDate());
        } catch(Exception err){ ExceptionManager.Publish(err, "DateManagement", "ConverToStringUTC"); }
        return sResult;
    }

    /**
     * Same instant as UTCDateNow, re-zoned to the device default; if UTCDateNow returns null the
     * dereference throws and null is returned.
     */
    public static DateTime LocalDateNow()
    {
        DateTime result = null;
        try
        {
            result = UTCDateNow().toDateTime(DateTimeZone.getDefault());
        } catch(Exception err){ ExceptionManager.Publish(err, "DateManagement", "LocalDateNow"); }
        return result;
    }

    /**
     * Returns 0 for null input and also when LocalDate returns null, because the resulting
     * dereference throws and is caught.
     */
    public static Long LocalDateLong(String inDate)
    {
        Long result = 0L;
        try
        {
            if (inDate!=null)
                result = LocalDate(inDate).getMillis();
        } catch(Exception e) {
            ExceptionManager.Publish(e, "DateManagement", "UTCDateLong");
        }
        return result;
    }

    /**
     * Same parsing as UTCDateLong, but the fields are read in the device's default zone. The same
     * text therefore gives millis that differ by the zone offset: in UTC+2, "10:00:00" is 08:00
     * UTC. An empty string gives UTCDateNow, which is in the UTC zone, and a null input gives
     * null.
     */
    public static DateTime LocalDate(String inDate)
    {
        DateTime result = null;
        if (inDate != null) {
            try
            {
                if(!inDate.equals("")) {
                    String[] parts;
                    if (inDate.contains("T"))
                        parts = inDate.split("T");
                    else
                        parts = inDate.split(" ");

                    String[] dateVal = parts[0].split("-");
                    String[] timeVal = parts[1].split(":");
                    String seconds = (timeVal[2].split("\\.").length > 1) ? timeVal[2].split("\\.")[0] : timeVal[2];

                    result = new DateTime(Integer.parseInt(dateVal[0]), Integer.parseInt(dateVal[1]), Integer.parseInt(dateVal[2]), Integer.parseInt(timeVal[0]), Integer.parseInt(timeVal[1]), Integer.parseInt(seconds));
                } else {
                    result = UTCDateNow();
                }
            } catch(Exception e){ ExceptionManager.Publish(e, "DateManagement", "UTCDateLong");}
        }
        return result;
    }


    /**
     * Fields are read in the device's default zone; out-of-range values such as month 13 throw,
     * and the current local time is returned instead.
     */
    public static DateTime LocalConvertToDate(int year, int month, int day, int hour, int minute, int second, int msec)
    {
        DateTime result = LocalDateNow();
        try
        {
            result = new DateTime(year, month, day, hour, minute, second, msec);
        } catch(Exception e) { ExceptionManager.Publish(e, "DateManagement", "LocalConvertToDate"); }
        return result;
    }

    public static long GetDateDiff(long dDate1, long dDate2, int iOutputType ) {
        try {
            // The value is negative when dDate2 is earlier, and the divisions below truncate
            // toward zero; e.g. 5,400,000 ms gives 1 for HOURS and 90 for MINUTES.
            long dRemaining = dDate2-dDate1;
            switch (iOutputType)
            {
                case DAYS:
                    //Difference in days (86400 secs a day = 1000*86400= 86400000)
                    return dRemaining / 86400000;
                case HOURS:
                    //Difference in hours (3600 secs an hour = 1000*3600= 3600000)
                    return dRemaining / 3600000;
                case MINUTES:
                    //Difference in minutes (60 secs a minute = 1000*60= 60000)
                    return dRemaining / 60000;
                case SECONDS:
                    //Difference in seconds
                    return dRemaining / 1000;
                default:
                    return dRemaining;
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, "DateManagement", "GetDateDiff");
        }
        return (dDate2-dDate1);
    }

    /**
     * Splits minutes into hours and remainder, e.g. 135 gives "2h 15m". A negative input keeps the
     * sign on both parts: -135 gives "-2h -15m".
     */
    public static String GetTimeFormat(int number) {
        String format = "";
        int hours = 0;
        int minutes = 0;
        try{
            hours = number/60;
            minutes = number - (hours*60);
        } catch (Exception err) { ExceptionManager.Publish(err, "DateManagement", "GetTimeFormat"); }

        format= hours +"h "+ minutes +"m";
        return format;
    }
    /**
     * Takes the absolute value first, so -135 and 135 both give "2h 15m".
     */
    public static String MinutesToTime(long minutes) {
        String format = "";
        long hours = 0;
        try{
            minutes = Math.abs(minutes);
            hours = minutes / 60;
            minutes = minutes - (hours*60);

            format = hours +"h "+ minutes +"m";
        } catch (Exception err) { ExceptionManager.Publish(err, "DateManagement", "MinutesToTime"); }

        return format;
    }
    /**
     * Splits the absolute minutes into days, hours and minutes, e.g. 1530 gives 1 day, 1 hour and
     * 30 minutes. The day part is omitted when it is zero. Labels come from string resources and
     * are appended directly after each number, so any spacing comes from the resources.
     */
    public static String MinutesToTimeSpeech(long minutes) {
        String format = "";
        try {
            Registry mRegistry = Registry.GetInstance();
            minutes = Math.abs(minutes); // get rid of negative
            long days = (minutes / 1440);
            minutes = minutes - (1440 * days);
            long hours = (minutes / 60);
            minutes = minutes - (60 * hours);

            if (days > 0)
                format = days + mRegistry.getString(R.string.label_day) + hours + mRegistry.getString(R.string.label_hour) + minutes + mRegistry.getString(R.string.label_minutes);
            else
                format = hours + mRegistry.getString(R.string.label_hour) + minutes + mRegistry.getString(R.string.label_minutes);
        }
        catch(Exception err){
            ExceptionManager.Publish(err, "DateManagement", "MinutesToTimeSpeech");
        }
        return format;
    }

    /**
     * Case-sensitive lookup. Unmatched codes are returned unchanged, including "EST" and "MST"
     * when applyDST is false, and also when DST is irrelevant to the code. A null TZ throws inside
     * the try, so null is returned.
     */
    public static String GetTimeZoneID(String TZ, boolean applyDST) {
        String ID = TZ;

        try{
            if(TZ.equals("ACST")) ID = "Australia/Darwin";
            else if(TZ.equals("AEST")) ID = "Australia/Brisbane";
            else if(TZ.equals("AKST")) ID = "US/Alaska";
            else if(TZ.equals("AST") && applyDST) ID = "America/Halifax";
            else if(TZ.equals("AST") && !applyDST) ID = "Atlantic/Bermuda";
            else if(TZ.equals("AWST")) ID = "Australia/Perth";
            else if(TZ.equals("BLQ")) ID = "America/Bogota";
            else if(TZ.equals("BRT")) ID = "America/Sao_Paulo";
            else if(TZ.equals("CET")) ID = "Europe/Brussels";
            else if(TZ.equals("CST")) ID = "CST6CDT";
            else if(TZ.equals("EAT")) ID = "Africa/Nairobi";
            else if(TZ.equals("EET")) ID = "EET";
            else if(TZ.equals("EST") && applyDST) ID = "EST5EDT";
            else if(TZ.equals("GMT")) ID = "GMT";
            else if(TZ.equals("HAST")) ID = "Pacific/Honolulu";
            else if(TZ.equals("MST") && applyDST) ID = "MST7MDT";
            else if(TZ.equals("MXC")) ID = "Mexico/General";
            else if(TZ.equals("MXN")) ID = "Mexico/BajaNorte";
            else if(TZ.equals("MXP")) ID = "Mexico/BajaSur";
            else if(TZ.equals("NZST")) ID = "Pacific/Auckland";
            else if(TZ.equals("PST")) ID = "PST8PDT";
            else if(TZ.equals("SST")) ID = "Asia/Singapore";
            else if(TZ.equals("VET")) ID = "Etc/GMT+4";
        } catch (Exception e){
            ExceptionManager.Publish(e, "DateManagement", "GetTimeZoneID");
        }

        return ID;
    }

    /**
     * Shared pattern strings; "hh" with "aa" gives 12-hour time, while "HH" gives 24-hour time.
     * The fields are static and non-final, so reassigning one changes it for every caller.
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
        public static String DBFormat =  "yyyy-MM-dd HH:mm:ss";
        public static String Default =  "yyyy-MM-dd HH:mm:ss";
    }

}
