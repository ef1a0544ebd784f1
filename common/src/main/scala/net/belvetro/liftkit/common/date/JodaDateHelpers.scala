/*
 * Joda-Time date helpers: shared formatters and zone-bound copies of them, parsers that wrap
 * failures in a Lift Box, second-based timestamps, lists of times of day for pickers, and named
 * instants such as the start of this week or the end of last month. Each overload that takes a
 * zone calls withZone on a shared formatter, which returns a new formatter and leaves the shared
 * one as it was. Every named date starts from today(tz), the start of the current day in that
 * zone, and then moves or snaps fields, so all of them keep the zone they were given.
 */
package net.belvetro.liftkit.common.date

import net.liftweb.common.Box
import net.liftweb.util.Helpers._
import net.liftweb.util.TimeHelpers
import org.joda.time.{DateTimeZone, LocalTime, DateTime}
import org.joda.time.format.{DateTimeFormat, DateTimeFormatter}

/**
 * Singleton, so callers can import the helpers without mixing in the trait.
 */
object JodaDateHelpers extends JodaDateHelpers

trait JodaDateHelpers
    extends ReadableDate[DateTime]
    with DateFormats[DateTimeFormatter]
    with TimeSelectValues[LocalTime, LocalTime]
    with DateParser[DateTime, DateTimeZone]
    with AsTimestamp[DateTime]
    with SameDay[DateTime]
    with NamedDates[DateTime, DateTimeZone] {

  /**
   * This is a def, so the JVM default zone is read again on each call, and every default tz
   * argument below follows later changes to that default.
   */
  def currentTimeZone: DateTimeZone = DateTimeZone.getDefault

  val readable = new Readable {
    def apply(d: DateTime): String = readableDate.print(d)
    // The pattern is built on each call and the day suffix is quoted as a literal; printing uses
    // the date's own zone rather than the default.
    def withSuffix(d: DateTime): String = format(d.getZone, "MMMM d'" + DateHelpers.daySuffix(d.getDayOfMonth) + "', yyyy").print(d)
  }

  /**
   * tz has a default but comes before pattern, so a caller that passes only a pattern must name
   * that argument.
   */
  def format(tz: DateTimeZone = DateTimeZone.getDefault, pattern: String): DateTimeFormatter = DateTimeFormat.forPattern(pattern).withZone(tz)

  /**
   * These formatters carry no zone, so printing uses the zone of the DateTime passed in, and
   * parsing uses the JVM default zone.
   */
  val fullDate: DateTimeFormatter = DateTimeFormat.forPattern("MMMM d, yyyy")
  val partialDate: DateTimeFormatter = DateTimeFormat.forPattern("MMMM yyyy")
  val monthAbbr: DateTimeFormatter = DateTimeFormat.forPattern("MMM")
  val hour: DateTimeFormatter = DateTimeFormat.forPattern("h a")
  val minute: DateTimeFormatter = DateTimeFormat.forPattern("h:mm a")
  val meridiem: DateTimeFormatter = DateTimeFormat.forPattern("a")
  val time: DateTimeFormatter = DateTimeFormat.forPattern("HH:mm")
  val time12: DateTimeFormatter = DateTimeFormat.forPattern("hh:mm a")
  val fullDateTime: DateTimeFormatter = DateTimeFormat.forPattern("MMMM d, yyyy h:mm a")
  val partialDateTime: DateTimeFormatter = DateTimeFormat.forPattern("MMMM d, yyyy h a")
  val rfc2822: DateTimeFormatter = DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss Z")
  val readableDate: DateTimeFormatter = DateTimeFormat.forPattern("MMMM d, yyyy h:mm a")
  val fullDateShortYear: DateTimeFormatter = DateTimeFormat.forPattern("MMMM d, yy")
  val compactDate: DateTimeFormatter = DateTimeFormat.forPattern("MMddyyyy")
  /**
   * kk is the clock hour from 1 to 24, so midnight prints as 24 and not 00.
   */
  val compactDateTime: DateTimeFormatter = DateTimeFormat.forPattern("MMddyyyykkmm")
  /**
   * Fixed to UTC so that the literal GMT in the pattern is true; no overload takes a zone for this
   * one.
   */
  val rfc1123: DateTimeFormatter = DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'").withZone(DateTimeZone.UTC)
  val iso8601: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ")

  def fullDate(tz: DateTimeZone = currentTimeZone): DateTimeFormatter = fullDate.withZone(tz)
  def partialDate(tz: DateTimeZone = currentTimeZone): DateTimeFormatter = partialDate.withZone(tz)
  def monthAbbr(tz: DateTimeZone = currentTimeZone): DateTimeFormatter = monthAbbr.withZone(tz)
  def hour(tz: DateTimeZone = currentTimeZone): DateTimeFormatter = hour.withZone(tz)
  def minute(tz: DateTimeZone = currentTimeZone): DateTimeFormatter = minute.withZone(tz)
  def meridiem(tz: DateTimeZone = currentTimeZone): DateTimeFormatter = meridiem.withZone(tz)
  def time(tz: DateTimeZone = currentTimeZone): DateTimeFormatter = time.withZone(tz)
  def time12(tz: DateTimeZone = currentTimeZone): DateTimeFormatter = time12.withZone(tz)
  def fullDateTime(tz: DateTimeZone = currentTimeZone): DateTimeFormatter = fullDateTime.withZone(tz)
  def partialDateTime(tz: DateTimeZone = currentTimeZone): DateTimeFormatter = partialDateTime.withZone(tz)
  def rfc2822(tz: DateTimeZone = currentTimeZone): DateTimeFormatter = rfc2822.withZone(tz)
  def readableDate(tz: DateTimeZone = currentTimeZone): DateTimeFormatter = readableDate.withZone(tz)
  def fullDateShortYear(tz: DateTimeZone = currentTimeZone): DateTimeFormatter = fullDateShortYear.withZone(tz)
  def compactDate(tz: DateTimeZone = currentTimeZone): DateTimeFormatter = compactDate.withZone(tz)
  def compactDateTime(tz: DateTimeZone = currentTimeZone): DateTimeFormatter = compactDateTime.withZone(tz)
  def iso8601(tz: DateTimeZone = currentTimeZone): DateTimeFormatter = iso8601.withZone(tz)

  object times extends Times {
    /**
     * With the defaults, 24 hours at 15 minutes gives 96 times from 00:00 to 23:45; LocalTime
     * wraps past midnight, so a later start and a full span run into the next morning.
     */
    def apply(from: LocalTime = new LocalTime(0, 0, 0, 0),
              span: Long = 24.hours.millis,
              increment: Long = 15.minutes.millis): Seq[LocalTime] = {
      // Integer division drops any partial step, so a 60 minute span at 25 minutes gives 2 rows.
      val rows = (span / increment).toInt
      (0 to (rows - 1)).map ( v => from.plusMillis(increment.toInt * v) )
    }

    def from(startTime: LocalTime): Seq[LocalTime] = {
      val increment = 15.minutes
      // Counts the 15 minute steps left after startTime plus 15 minutes; for 23:00 this is
      // (86,400,000 - 82,800,000 - 900,000) / 900,000 = 3, and the range 0 to 3 yields 23:15,
      // 23:30, 23:45 and 00:00.
      val rows = ((1.day.millis - startTime.getMillisOfDay() - 15.minutes.millis) / increment).toInt
      for(v <- (0 to rows))
        yield startTime.plusMinutes(15).plusMillis(increment.toInt * v)
    }
  }

  /**
   * tryo turns a parse exception into a Failure; "March 5, 2014" gives the start of that day in
   * the default zone.
   */
  def parseDate(d: String): Box[DateTime] = tryo(fullDate.parseDateTime(d))
  def parseDate(tz: DateTimeZone, d: String): Box[DateTime] = tryo(fullDate(tz).parseDateTime(d))
  /**
   * toLocalTime drops the date and zone that parsing attached, and keeps only the HH:mm time of
   * day.
   */
  def parseTime(t: String): Box[LocalTime] = tryo(time.parseDateTime(t).toLocalTime)
  def parseTime(tz: DateTimeZone, t: String): Box[LocalTime] = tryo(time(tz).parseDateTime(t).toLocalTime)

  // timestamps are in seconds
  def fromTimestamp(d: String): Box[DateTime] = asLong(d).map(l => new DateTime(l * 1000L, DateTimeZone.UTC))
  /**
   * An Empty or Failure input passes through unchanged, and a string that is not a number yields
   * Empty.
   */
  def fromTimestamp(d: Box[String]): Box[DateTime] = d.flatMap(fromTimestamp(_))
  /**
   * Integer division truncates, so milliseconds are lost and a round trip through fromTimestamp
   * drops them.
   */
  def asTimestamp(d: DateTime): Long = d.getMillis / 1000L
  def getNextTime(increment: TimeHelpers#TimeSpan, from: Long = System.currentTimeMillis, timeToAdd: TimeHelpers#TimeSpan = 0.minutes): LocalTime = {
    // from is epoch milliseconds and is read in the default zone; for a 15 minute increment, 10:07
    // is 36,420,000 ms, 40.47 steps, which rounds up to 41 steps, or 10:15, while a time exactly
    // on a step stays as it is.
    val next = new LocalTime(from + timeToAdd.millis)
    // round up to the next multiple of the increment within the day
    next.millisOfDay.withMinimumValue().plusMillis((increment.millis * (next.getMillisOfDay / increment.millis.toDouble).ceil.toLong).toInt)
  }
  def sameDay_?(d1: DateTime, d2: DateTime): Boolean =
    // Each date is taken in its own zone, so one instant held in two different zones can compare
    // as different days.
    d1.toLocalDate.equals(d2.toLocalDate)
  def now: DateTime = new DateTime
  /**
   * Gives 23:59:59.999 on the same day, in the zone of d.
   */
  def eod(d: DateTime): DateTime = d.millisOfDay().withMaximumValue()
  /**
   * Keeps the current time of day and does not snap to midnight.
   */
  def xDaysAgo(days: Int, tz: DateTimeZone = currentTimeZone): DateTime = (new DateTime).withZone(tz).minusDays(days)
  def xMonthsAgo(months: Int, tz: DateTimeZone = currentTimeZone): DateTime = (new DateTime).withZone(tz).minusMonths(months)

  /* Here forward lie convenience methods for getting often-used DateTimes */
  def today: DateTime = today(currentTimeZone)
  /**
   * withTimeAtStartOfDay gives the first valid instant of the day, which is not midnight on a day
   * when a clock change skips midnight.
   */
  def today(tz: DateTimeZone = currentTimeZone): DateTime = (new DateTime).withZone(tz).withTimeAtStartOfDay
  def endOfToday: DateTime = endOfToday(currentTimeZone)
  def endOfToday(tz: DateTimeZone = currentTimeZone): DateTime = today(tz).millisOfDay.withMaximumValue
  def tomorrow: DateTime = tomorrow(currentTimeZone)
  def tomorrow(tz: DateTimeZone = currentTimeZone): DateTime = today(tz).plusDays(1)
  def endOfTomorrow: DateTime = endOfTomorrow(currentTimeZone)
  def endOfTomorrow(tz: DateTimeZone = currentTimeZone): DateTime = tomorrow(tz).millisOfDay.withMaximumValue
  def yesterday: DateTime = yesterday(currentTimeZone)
  def yesterday(tz: DateTimeZone = currentTimeZone): DateTime = today(tz).minusDays(1)
  def endOfYesterday: DateTime = endOfYesterday(currentTimeZone)
  def endOfYesterday(tz: DateTimeZone = currentTimeZone): DateTime = yesterday(tz).millisOfDay.withMaximumValue
  def thisWeek: DateTime = thisWeek(currentTimeZone)
  /**
   * Snaps to Monday at the start of the day. thisMonth, lastMonth and the year starts do the same.
   */
  def thisWeek(tz: DateTimeZone = currentTimeZone): DateTime = today(tz).dayOfWeek.withMinimumValue
  def endOfThisWeek: DateTime = endOfThisWeek(currentTimeZone)
  /**
   * From Monday, one week on and one day back gives Sunday, and then its last millisecond.
   */
  def endOfThisWeek(tz: DateTimeZone = currentTimeZone): DateTime = thisWeek(tz).plusWeeks(1).minusDays(1).millisOfDay.withMaximumValue
  def lastWeek: DateTime = lastWeek(currentTimeZone)
  /**
   * Moves back seven days first, then snaps to the Monday of that week.
   */
  def lastWeek(tz: DateTimeZone = currentTimeZone): DateTime = today(tz).minusWeeks(1).dayOfWeek.withMinimumValue()
  def endOfLastWeek: DateTime = endOfLastWeek(currentTimeZone)
  def endOfLastWeek(tz: DateTimeZone = currentTimeZone): DateTime = today(tz).minusWeeks(1).dayOfWeek.withMaximumValue().millisOfDay.withMaximumValue
  def thisMonth: DateTime = thisMonth(currentTimeZone)
  def thisMonth(tz: DateTimeZone = currentTimeZone): DateTime = today(tz).dayOfMonth.withMinimumValue
  def endOfThisMonth: DateTime = endOfThisMonth(currentTimeZone)
  /**
   * Going one month on and one day back follows each month's length; February 2024 ends on the
   * 29th.
   */
  def endOfThisMonth(tz: DateTimeZone = currentTimeZone): DateTime = thisMonth(tz).plusMonths(1).minusDays(1).millisOfDay.withMaximumValue
  def lastMonth: DateTime = lastMonth(currentTimeZone)
  def lastMonth(tz: DateTimeZone = currentTimeZone): DateTime = today(tz).minusMonths(1).dayOfMonth.withMinimumValue
  def endOfLastMonth: DateTime = endOfLastMonth(currentTimeZone)
  /**
   * minusMonths clamps the day of the month, so March 31 becomes the last day of February, and
   * that day is then pushed to its last millisecond.
   */
  def endOfLastMonth(tz: DateTimeZone = currentTimeZone): DateTime = today(tz).minusMonths(1).dayOfMonth.withMaximumValue.millisOfDay.withMaximumValue
  def thirtyDaysAgo: DateTime = thirtyDaysAgo(currentTimeZone)
  /**
   * Clamped to midnight, like the week and month starts.
   */
  def thirtyDaysAgo(tz: DateTimeZone = currentTimeZone): DateTime = endOfToday(tz).minusDays(30).millisOfDay.withMinimumValue
  def twelveMonthsAgo: DateTime = twelveMonthsAgo(currentTimeZone)
  /**
   * minusMonths clamps the day, so from February 29 this gives February 28 of the previous year at
   * midnight.
   */
  def twelveMonthsAgo(tz: DateTimeZone = currentTimeZone): DateTime = endOfToday(tz).minusMonths(12).millisOfDay.withMinimumValue
  def firstDayOfYear: DateTime = firstDayOfYear(currentTimeZone)
  def firstDayOfYear(tz: DateTimeZone = currentTimeZone): DateTime = today(tz).dayOfYear().withMinimumValue()
  def firstDayOfLastYear: DateTime = firstDayOfLastYear(currentTimeZone)
  def firstDayOfLastYear(tz: DateTimeZone = currentTimeZone): DateTime = today(tz).minusYears(1).dayOfYear().withMinimumValue()
  def endOfLastYear: DateTime = endOfLastYear(currentTimeZone)
  /**
   * The day before January 1 is December 31 of last year, taken to its last millisecond.
   */
  def endOfLastYear(tz: DateTimeZone = currentTimeZone): DateTime = firstDayOfYear(tz).minusDays(1).millisOfDay.withMaximumValue
}
