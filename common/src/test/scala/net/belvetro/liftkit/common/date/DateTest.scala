/*
 * Checks the date helpers against fixed instants and zones. AppDateHelpers is installed through
 * date.init before each test. The tests then compare Joda and java.util formatters, parsers and
 * quarter-hour time lists with known strings, match and compare named and parsed DateRanges, and
 * count how often the current time zone is looked up per request. Expected values are worked out
 * from zone offsets, so 9:30 in Tokyo (UTC+9) is 00:30 UTC. The Joda tests fix their zones, while
 * the java.util tests build their dates in the JVM's default zone.
 */
package net.belvetro.liftkit.common
package date

import java.text.SimpleDateFormat
import java.util.{Calendar, Date, TimeZone}

import net.liftweb.common._
import net.liftweb.mockweb.MockWeb
import net.liftweb.util.Helpers._
import net.liftweb.util.TimeHelpers.TimeSpan
import org.joda.time.{DateTime, DateTimeConstants, DateTimeZone, LocalTime}
import org.junit.Assert._
import org.junit.{Before, Test}

/** The caller's part: its DateHelpers and a user holding a time zone */
object AppDateHelpers extends DateHelpers {
  /**
   * This is one object shared by every test, so zone and lookups carry over from test to test, and
   * the lookup test measures counts against a snapshot rather than from zero.
   */
  var zone: Box[HasTimeZone] = Empty
  var lookups = 0
  /**
   * Counts each real lookup, so currentTimeZoneAndHelpers can tell whether CurrentTimeZone reached
   * this method or answered from its per-request cache.
   */
  def getCurrentTimeZone: Box[HasTimeZone] = { lookups += 1; zone }
  def user(d: Date): LocalDateTime = LocalDateTime(d)
  def user(dt: DateTime): LocalDateTime = LocalDateTime(dt)
  implicit def dToLocal(d: Date): LocalDateTime = user(d)
  implicit def dtToLocal(dt: DateTime): LocalDateTime = user(dt)
  def timespanToReadable(ts: TimeSpan, units: ReadableTimeUnits): String = millisToReadable(ts.millis, units)
  /**
   * Gives whole minutes only, by integer division: 90000 ms gives 1 followed by the units' minutes
   * word.
   */
  def millisToReadable(millis: Long, units: ReadableTimeUnits): String = s"${millis / 60000} ${units.minutes}"
}

/**
 * Builds both the Joda and the java.util zone from the one id, so helpers on either API see the
 * same zone.
 */
case class User(zoneId: String) extends HasTimeZone {
  def timezone: ConvertableTimeZone = new ConvertableTimeZone {
    def asDateTimeZone: DateTimeZone = DateTimeZone.forID(zoneId)
    def asTimeZone: TimeZone = TimeZone.getTimeZone(zoneId)
  }
}

class DateTest {
  private val tokyo = DateTimeZone.forID("Asia/Tokyo")
  private val dec1 = new DateTime(2026, 12, 1, 9, 30, tokyo)

  /**
   * Installs the helpers before every test, and date.Helpers returns this object afterwards, as
   * the assertSame in currentTimeZoneAndHelpers checks.
   */
  @Before def init(): Unit = date.init(AppDateHelpers)

  @Test def jodaDateHelpers(): Unit = {
    import JodaDateHelpers._
    assertEquals("December 1, 2026", fullDate.print(dec1))
    // dec1 is 09:30 in Tokyo (UTC+9), so 00:30 UTC; New York is UTC-5 in December, which gives
    // 19:30 on the previous day.
    assertEquals("00:30", time(DateTimeZone.UTC).print(dec1))
    assertEquals("2026-11-30 19:30", format(DateTimeZone.forID("America/New_York"), "yyyy-MM-dd HH:mm").print(dec1))
    // Midnight prints as 2400 at the end, so the hour here counts from 1 to 24 rather than from 0
    // to 23.
    assertEquals("120320262400", compactDateTime(tokyo).print(new DateTime(2026, 12, 3, 0, 0, tokyo)))
    assertEquals(Full(new DateTime(2026, 12, 1, 0, 0, tokyo)), parseDate(tokyo, "December 1, 2026"))
    // Only the long month-name form parses, and an ISO date gives a Failure rather than Empty; a
    // 12-hour time with pm gives no value at all.
    assertTrue(parseDate("2026-12-01").isInstanceOf[Failure])
    assertEquals(Full(new LocalTime(13, 45)), parseTime("13:45"))
    assertTrue(parseTime(tokyo, "1:45 pm").isEmpty)
    assertEquals(96, times().length)
    assertEquals(new LocalTime(23, 45), times().last)
    // The list starts one step after the given time and ends at the following midnight, 0:00, so
    // from 23:00 only four entries remain.
    assertEquals(List(new LocalTime(23, 15), new LocalTime(23, 30), new LocalTime(23, 45), new LocalTime(0, 0)), times.from(new LocalTime(23, 0)).toList)
    // fromTimestamp reads seconds and asTimestamp writes seconds, dropping the 999 ms; the
    // java.util asTimestamp below keeps milliseconds instead.
    assertEquals(Full(new DateTime(1700000000000L, DateTimeZone.UTC)), fromTimestamp(Full("1700000000")))
    assertTrue(fromTimestamp("soon").isEmpty)
    assertEquals(1700000000L, asTimestamp(new DateTime(1700000000999L)))
    val at1007 = new LocalTime(10, 7).toDateTimeToday.getMillis
    // 10:07 rounds up to the next quarter hour, 10:15, and the extra 15-minute offset pushes it on
    // to 10:30.
    assertEquals(new LocalTime(10, 15), getNextTime(15.minutes, at1007))
    assertEquals(new LocalTime(10, 30), getNextTime(15.minutes, at1007, 15.minutes))
    assertTrue(sameDay_?(dec1, dec1.withTime(23, 0, 0, 0)))
    // 08:00 in Tokyo is 23:00 UTC on November 30, so one instant seen in two zones falls on two
    // different days.
    assertFalse(sameDay_?(dec1.withHourOfDay(8), dec1.withHourOfDay(8).withZone(DateTimeZone.UTC)))
    assertEquals(new DateTime(2026, 12, 1, 23, 59, 59, 999, tokyo), eod(dec1))
    assertEquals(2, new org.joda.time.Period(xDaysAgo(2, tokyo), now).getDays)
    assertEquals("December 1, 2026 9:30 AM", readable(dec1))
    // The day gets an English ordinal suffix: 1st, 12th, 22nd.
    assertEquals("December 1st, 2026", readable.withSuffix(dec1))
    assertEquals("December 12th, 2026", readable.withSuffix(dec1.withDayOfMonth(12)))
    assertEquals("December 22nd, 2026", readable.withSuffix(dec1.withDayOfMonth(22)))
    assertEquals("Tue, 01 Dec 2026 00:30:00 GMT", rfc1123.withLocale(java.util.Locale.US).print(dec1))
  }

  @Test def jodaNamedDates(): Unit = {
    import JodaDateHelpers._
    // Every named date is anchored to the start of today in Tokyo; each end is one millisecond
    // before the next period begins, and weeks begin on Monday.
    val start = new DateTime(tokyo).withTimeAtStartOfDay
    assertEquals(start, today(tokyo))
    assertEquals(start.plusDays(1).minusMillis(1), endOfToday(tokyo))
    assertEquals(start.plusDays(1), tomorrow(tokyo))
    assertEquals(start.minusDays(1), yesterday(tokyo))
    assertEquals(start.minusMillis(1), endOfYesterday(tokyo))
    assertEquals(start.withDayOfWeek(DateTimeConstants.MONDAY), thisWeek(tokyo))
    assertEquals(start.withDayOfWeek(DateTimeConstants.MONDAY).plusWeeks(1).minusMillis(1), endOfThisWeek(tokyo))
    assertEquals(thisWeek(tokyo).minusWeeks(1), lastWeek(tokyo))
    assertEquals(thisWeek(tokyo).minusMillis(1), endOfLastWeek(tokyo))
    assertEquals(start.withDayOfMonth(1), thisMonth(tokyo))
    assertEquals(thisMonth(tokyo).plusMonths(1).minusMillis(1), endOfThisMonth(tokyo))
    assertEquals(thisMonth(tokyo).minusMonths(1), lastMonth(tokyo))
    assertEquals(thisMonth(tokyo).minusMillis(1), endOfLastMonth(tokyo))
    assertEquals(start.minusDays(30), thirtyDaysAgo(tokyo))
    assertEquals(start.minusMonths(12), twelveMonthsAgo(tokyo))
    assertEquals(start.withDayOfYear(1), firstDayOfYear(tokyo))
    assertEquals(start.withDayOfYear(1).minusYears(1), firstDayOfLastYear(tokyo))
    assertEquals(start.withDayOfYear(1).minusMillis(1), endOfLastYear(tokyo))
    assertEquals(0, today.getMillisOfDay)
  }

  @Test def javaDateHelpers(): Unit = {
    import JavaDateHelpers._
    // Calendar.getInstance uses the JVM's default zone, so d is 22:00 local time on December 1,
    // and every expectation below is an offset from it.
    val cal = Calendar.getInstance
    cal.set(2026, Calendar.DECEMBER, 1, 22, 0, 0)
    cal.set(Calendar.MILLISECOND, 0)
    val d = cal.getTime
    assertEquals("December 1, 2026", fullDate.format(d))
    // The plain readable form is month.day.year in digits, while withSuffix switches to the
    // spelled-out form.
    assertEquals("12.01.2026", readable(d))
    assertEquals("December 1st, 2026", readable.withSuffix(d))
    // 22 days on is December 23, which takes rd, as 3 does, not th.
    assertEquals("December 23rd, 2026", readable.withSuffix(new Date(d.getTime + 22.days.millis)))
    val from = times.from(d)
    // From 22:00 the quarter hours run from 22:15 to the next midnight, 24:00, which makes eight
    // entries, the last two hours after d.
    assertEquals(8, from.length)
    assertEquals(d.getTime + 15.minutes.millis, from.head.getTime)
    assertEquals(d.getTime + 2.hours.millis, from.last.getTime)
    val quarterHours = times(cal)
    assertEquals(96, quarterHours.length)
    assertEquals(15.minutes.millis, quarterHours(1).getTime - quarterHours(0).getTime)
    // Parsing gives local midnight, 22 hours before d; passing a zone moves that midnight into the
    // given zone.
    assertEquals(Full(new Date(d.getTime - 22.hours.millis)), parseDate("December 1, 2026"))
    assertEquals(Full(new DateTime(2026, 12, 1, 0, 0, DateTimeZone.forID("Asia/Tokyo")).toDate), parseDate(TimeZone.getTimeZone("Asia/Tokyo"), "December 1, 2026"))
    assertTrue(parseDate("12/01/2026").isInstanceOf[Failure])
    // noon carries only a time of day: 12:00 on the epoch's date in the default zone.
    val noon = Calendar.getInstance
    noon.setTime(new Date(0))
    noon.set(Calendar.HOUR_OF_DAY, 12)
    val composed = composeCalendar(d, noon.getTime)
    // The date comes from the first argument and the time from the second, so 22:00 becomes 12:00
    // on the same day, ten hours earlier.
    assertEquals(d.getTime - 10.hours.millis, composed.getTimeInMillis)
    val f = new SimpleDateFormat("HH:mm z")
    f.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"))
    // toGMT prints in GMT and then gives the formatter back its own zone, as the next assertion
    // checks.
    assertEquals("00:00 GMT", toGMT(new Date(0), f))
    assertEquals("Asia/Tokyo", f.getTimeZone.getID)
    assertEquals(d.getTime, asTimestamp(d))
    assertTrue(sameDay_?(d, new Date(d.getTime - 22.hours.millis)))
    // Two hours after 22:00 is 00:00 on December 2, which is already the next day.
    assertFalse(sameDay_?(d, new Date(d.getTime + 2.hours.millis)))
    assertEquals(TimeZone.getDefault, currentTimeZone)
    // Mixing in HasTimeZone replaces the JVM default with the user's zone.
    val usersHelpers = new JavaDateHelpers with HasTimeZone { def timezone = User("Asia/Tokyo").timezone }
    assertEquals("Asia/Tokyo", usersHelpers.currentTimeZone.getID)
  }

  @Test def dateRanges(): Unit = {
    import DateRanges._
    import JodaDateHelpers._
    // Today runs from today to endOfToday; with a user it takes the user's zone, and with Empty
    // its zone is UTC.
    assertEquals((today, endOfToday), Today.toTuple)
    assertEquals(today(DateTimeZone.forID("Asia/Tokyo")), Today(Full(User("Asia/Tokyo"))).from)
    assertEquals(DateTimeZone.UTC, Today(Empty).from.getZone)
    // Building a range and parsing a name do not add entries to NamedRanges.all.
    assertEquals(NamedRanges.all.size, { Today(Empty); Range.fromString("today"); NamedRanges.all.size })
    // Last30Days stops at the end of yesterday, so today is left out.
    assertEquals((thirtyDaysAgo, endOfYesterday), Last30Days.toTuple)
    assertEquals(Full("Last Week"), Range.fromString("last-week").map(_.asInstanceOf[NamedDateRange].name))
    // A local dec1 at midnight in the default zone, which hides the Tokyo field of the same name.
    val dec1 = new DateTime(2026, 12, 1, 0, 0)
    // One MMddyyyy date runs to the end of today; two comma-separated dates run from the start of
    // the first to the end of the second's day, and Range.toString writes the same text back.
    assertEquals(Full(Range(dec1, endOfToday)), Range.fromString("12012026"))
    val pair = Range.fromString("12012026,12052026").openOrThrowException("two dates")
    assertEquals((dec1, eod(dec1.plusDays(4))), pair.toTuple)
    assertEquals("12012026,12052026", Range.toString(pair))
    // Ten digits are read as epoch seconds, while three dates or an unknown word give Empty.
    assertEquals(Full(new DateTime(1700000000000L, DateTimeZone.UTC)), Range.fromString("1700000000").map(_.from))
    assertEquals(Empty, Range.fromString("someday"))
    assertEquals(Empty, Range.fromString("12012026,12052026,12062026"))
    // A range equal to a named one maps back to that name, both through fromString of its text and
    // through the NamedRanges extractor.
    assertEquals(Full(Yesterday), Range.fromString(Range.toString(Range(yesterday, endOfYesterday))))
    assertEquals(Some("Yesterday"), Range(yesterday, endOfYesterday) match { case NamedRanges(r) => Some(r.name); case _ => None })

    val r = Range(dec1, dec1.plusDays(10))
    // contains includes both ends, but one millisecond before the start is outside.
    assertTrue(r.contains(dec1) && r.contains(dec1.plusDays(10)))
    assertFalse(r.contains(dec1.minusMillis(1)))
    assertTrue(r.encapsulates(dec1.plusDays(1), dec1.plusDays(2)))
    // A range that starts exactly at r's start is not counted as encapsulated, while two instants
    // strictly inside it are.
    assertFalse(r.encapsulates(Range(dec1, dec1.plusDays(2))))
    assertTrue(r.overlaps(dec1.minusDays(1), dec1.plusDays(1)))
    // overlaps holds for a partial overlap and for a range that encloses r, but not for a disjoint
    // one.
    assertTrue(r.overlaps(Range(dec1.minusDays(1), dec1.plusDays(11))))
    assertFalse(r.overlaps(dec1.plusDays(11), dec1.plusDays(12)))
    assertEquals(10.days.millis, r.length.millis)
    assertTrue(r > 9.days)
    assertTrue(r < 11.days)
    // Here eq compares r's length with the 10-day TimeSpan, while == compares the endpoints.
    assertTrue(r eq 10.days)
    assertTrue(r == Range(dec1, dec1.plusDays(10)))
    // Each end is printed in the readable form, and the two are joined by a comma.
    assertEquals("December 1, 2026 12:00 AM,December 11, 2026 12:00 AM", r.toString)
  }

  @Test def currentTimeZoneAndHelpers(): Unit = {
    assertSame(AppDateHelpers, date.Helpers)
    // This zone stays set on the shared object after this test ends.
    AppDateHelpers.zone = Full(User("Asia/Tokyo"))
    val before = AppDateHelpers.lookups
    // Two reads in one request cost one lookup, because CurrentTimeZone is kept for the request; a
    // new request looks the zone up again.
    MockWeb.testS("/") {
      assertEquals(Full(User("Asia/Tokyo")), AppDateHelpers.CurrentTimeZone.get)
      AppDateHelpers.CurrentTimeZone.get
    }
    assertEquals(before + 1, AppDateHelpers.lookups)
    MockWeb.testS("/") { AppDateHelpers.CurrentTimeZone.get }
    assertEquals(before + 2, AppDateHelpers.lookups)

    // 11 and 13 take th, unlike 1 and 3, and 21 to 23 go back to st, nd and rd; 32 is rejected.
    assertEquals(List("st", "nd", "rd", "th", "th", "th", "st", "nd", "rd", "th", "st"),
      List(1, 2, 3, 4, 11, 13, 21, 22, 23, 30, 31).map(AppDateHelpers.daySuffix))
    try { AppDateHelpers.daySuffix(32); fail() } catch { case _: IllegalArgumentException => }
    assertEquals((23, "23"), AppDateHelpers.hourSelectValues.last)
    assertEquals(60, AppDateHelpers.minuteSelectValues.length)
    // Relative values are in seconds: entry 1 is 1800, half an hour, and the last extended entry
    // is 12 months of 30 days.
    assertEquals(1800L, AppDateHelpers.RelativeTimeSelectValues(1)._1)
    assertEquals(12L * 30 * 24 * 3600, AppDateHelpers.RelativeTimeSelectValuesExtended.last._1)

    val utc = new DateTime(2026, 12, 1, 12, 0, DateTimeZone.UTC)
    // user keeps the instant and shows it in the default zone.
    val local = AppDateHelpers.user(utc)
    assertEquals(DateTimeZone.getDefault, local.get.getZone)
    assertEquals(utc.getMillis, local.get.getMillis)
    assertEquals(utc.withZone(DateTimeZone.getDefault).toString("yyyy-MM-dd HH:mm"), local.format("yyyy-MM-dd HH:mm"))
    assertEquals(utc.getMillis, LocalDateTime(utc.toDate).get.getMillis)

    // The selection is built from two epoch-millisecond values and gives them back as start and
    // end.
    val selection = CurrentCalendarSelection(utc.getMillis, utc.plusHours(2).getMillis)
    assertEquals(utc.getMillis, selection.start.getMillis)
    assertEquals(utc.plusHours(2).getMillis, selection.end.getMillis)
  }
}
