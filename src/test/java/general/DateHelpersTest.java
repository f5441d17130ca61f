/*
 * Exercises the date helpers of DateManagement and DateTimeFunctions: parsing server date strings,
 * converting between UTC and the default zone, choosing the current time source, and turning
 * differences into numbers and texts. Tests that change the JVM and Joda default zones, or the
 * static best location, have them restored in tearDown, so later tests see the original values.
 */
package general;

import static org.junit.Assert.*;

import android.location.Location;
import android.os.SystemClock;

import gps.LocationService;

import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateHelpersTest {

	private static final long MS = 1577934245000L; // 2020-01-02 03:04:05 UTC
	/**
	 * The default zones are captured when the test instance is created, before any test changes
	 * them.
	 */
	private final TimeZone savedZone = TimeZone.getDefault();
	private final DateTimeZone savedJodaZone = DateTimeZone.getDefault();

	@After
	public void tearDown() {
		TimeZone.setDefault(savedZone);
		DateTimeZone.setDefault(savedJodaZone);
		LocationService.currentBestLocation = null;
	}

	@Test
	public void J23_UTCDateLongParsesServerDates() {
		// The fraction is dropped: ".678" still parses to MS, which has no milliseconds part.
		assertEquals(MS, (long) DateManagement.UTCDateLong("2020-01-02T03:04:05.678"));
		assertEquals(MS, (long) DateManagement.UTCDateLong("2020-01-02 03:04:05"));
		assertEquals(0L, (long) DateManagement.UTCDateLong(null));
		// A null string and a date with no time part both yield 0 instead of throwing.
		assertEquals(0L, (long) DateManagement.UTCDateLong("2020-01-02"));
		assertNull(DateTimeFunctions.StringDateToDate("1900-01-01T00:00:00"));
	}

	@Test
	public void conversionsBetweenUTCAndDeviceZone() {
		// At UTC-5, 03:04:05 UTC becomes 22:04:05 on the previous day, which the local strings and
		// the hour 22 below reflect.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Bogota")); // UTC-5, no DST
		DateTimeZone.setDefault(DateTimeZone.forID("America/Bogota"));
		String db = DateManagement.DateFormat.DBFormat;
		assertEquals("2020-01-01 22:04:05", DateManagement.ConvertToLocalSring(MS, db));
		assertEquals("2020-01-02 03:04:05", DateManagement.ConverToStringUTC(new DateTime(MS), db));
		assertEquals("2020-01-02 03:04:05", DateManagement.ConverToString(DateManagement.ConverToUTC(new DateTime(MS)), db));
		assertEquals(MS, (long) DateManagement.LocalDateLong("2020-01-01 22:04:05"));
		assertEquals(22, DateManagement.ConvertToLocal(MS).getHourOfDay());
		assertEquals(MS, DateTimeFunctions.StringUTCDateToLocalDate("2020-01-02T03:04:05").getTime());
		assertEquals("2020-01-01T22:04:05", DateTimeFunctions.GetDateAsString(MS));
		assertEquals("22:04", DateTimeFunctions.UTCDateToLocalDate(MS, "HH:mm"));
		assertEquals("2020-01-02T03:04:05", DateTimeFunctions.LocalDateToUTCString(new Date(MS)));
		long now = System.currentTimeMillis() / 1000 * 1000;
		// The expected value is the current time truncated to whole seconds, and 1000 ms of
		// tolerance covers the truncation.
		assertEquals(now, DateTimeFunctions.GetUTCDateTimeAsDate().getTime(), 1000);
		// The boolean changes the result for AST and EST, while MST comes back unchanged.
		assertEquals("Atlantic/Bermuda", DateManagement.GetTimeZoneID("AST", false));
		assertEquals("America/Halifax", DateManagement.GetTimeZoneID("AST", true));
		assertEquals("MST", DateManagement.GetTimeZoneID("MST", false));
		assertEquals("EST5EDT", DateManagement.GetTimeZoneID("EST", true));
	}

	@Test
	public void UTCDateNowLongPrefersServerTimeThenGpsThenClock() {
		Registry registry = Registry.GetInstance();
		long now = SystemClock.elapsedRealtimeNanos();
		// With ServerUnixTime 1000 read as seconds and the sync 5 s ago on the elapsed clock, the
		// result is 1000000 + 5000 = 1005000 ms.
		registry.SetAttribute("ServerUnixTime", 1000L);
		registry.SetAttribute("LastSyncDateServerUnixTime", now - 5000000000L);
		Location fix = new Location("gps");
		fix.setTime(2000000L);
		fix.setElapsedRealtimeNanos(now - 3000000000L);
		LocationService.currentBestLocation = fix;
		assertEquals(1005000L, DateManagement.UTCDateNowLong(), 50);

		registry.RemoveAttribute("ServerUnixTime");
		// Without server time, the GPS fix wins: its 2000000 ms plus the 3 s since the fix gives
		// 2003000.
		assertEquals(2003000L, DateManagement.UTCDateNowLong(), 50);

		LocationService.currentBestLocation = null;
		long before = System.currentTimeMillis();
		long clock = DateManagement.UTCDateNowLong();
		assertTrue(clock >= before && clock <= System.currentTimeMillis());
	}

	@Test
	public void differencesAndDurationTexts() {
		// 5400000 ms is 90 minutes, which is truncated to 1 hour; a reversed pair of arguments
		// gives a negative count.
		assertEquals(1, DateManagement.GetDateDiff(0, 5400000, DateManagement.HOURS));
		assertEquals(90, DateManagement.GetDateDiff(0, 5400000, DateManagement.MINUTES));
		assertEquals(-2, DateManagement.GetDateDiff(2 * 86400000L, 0, DateManagement.DAYS));
		assertEquals(5400, DateManagement.GetDateDiff(0, 5400000, DateManagement.SECONDS));
		// Unit 9 returns the difference unchanged, in milliseconds.
		assertEquals(5400000, DateManagement.GetDateDiff(0, 5400000, 9));
		// 1575 minutes is 1440 + 135, which gives 1 day 2 hours 15 minutes; MinutesToTimeSpeech
		// and MinutesToTime drop a negative sign, but GetTimeFormat keeps it on each part.
		assertEquals("1 days 2 hours 15 minutes", DateManagement.MinutesToTimeSpeech(1575));
		assertEquals("2 hours 15 minutes", DateManagement.MinutesToTimeSpeech(-135));
		assertEquals("-1h -15m", DateManagement.GetTimeFormat(-75));
		assertEquals("2h 15m", DateManagement.MinutesToTime(-135));
		assertEquals("60 mins", DateTimeFunctions.MinutesToString(60));
		assertEquals("1 hrs 1 mins", DateTimeFunctions.MinutesToString(61));
		// 90061 s is 90000 + 61, which gives 25h 1m 1s; format 2 leaves out the seconds.
		assertEquals("25h:1m:1s", DateTimeFunctions.SecondsFormatter(90061, 1));
		assertEquals("25h:1m", DateTimeFunctions.SecondsFormatter(90061, 2));
		// 1999 ms yields 1, so the fraction is truncated rather than rounded, and a null start
		// yields -1.
		assertEquals(1, DateTimeFunctions.DateDiff(new Date(0), new Date(1999)));
		assertEquals(-1, DateTimeFunctions.DateDiff(null, new Date()));
	}
}
