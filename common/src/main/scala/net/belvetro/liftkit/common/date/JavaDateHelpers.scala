/*
 * Adapts the shared date-helper traits to java.util.Date, using SimpleDateFormat for text and
 * Calendar for field arithmetic, mostly in the JVM default time zone. Each format member builds a
 * new formatter on every call, so parseDate and toGMT can change a formatter's zone without
 * affecting other callers. The times object produces evenly spaced time slots by repeatedly
 * advancing a Calendar. Parse failures come back as a failed Box rather than an exception.
 */
package net.belvetro.liftkit.common.date

import java.text.SimpleDateFormat
import java.util.{Calendar, Date, TimeZone}

import net.liftweb.common.{Box, Logger}
import net.liftweb.util.Helpers._

object JavaDateHelpers extends JavaDateHelpers with Logger

trait JavaDateHelpers
  extends ReadableDate[Date]
    with DateFormats[SimpleDateFormat]
    with TimeSelectValues[Calendar, Date]
    with DateParser[Date, TimeZone]
    with AsTimestamp[Date]
    with SameDay[Date] {

  // the time zone of the helpers when they carry one, else the JVM default
  def currentTimeZone: TimeZone =
    // Box.asA gives Full only when this instance also mixes in HasTimeZone.
    Box.asA[HasTimeZone](this).map(_.timezone.asTimeZone).openOr(TimeZone.getDefault)

  val readable = new Readable {
    def apply(d: Date): String = readableDate.format(d)
    def withSuffix(d: Date): String =
      // The day-of-month suffix is wrapped in single quotes so the formatter prints it as literal
      // text instead of reading it as pattern letters.
      new SimpleDateFormat("MMMM d'" + DateHelpers.daySuffix(new SimpleDateFormat("d").format(d).toInt) + "', yyyy").format(d)
  }

  /**
   * A def rather than a val, so each caller gets its own formatter it can reconfigure.
   */
  def fullDate: SimpleDateFormat = new SimpleDateFormat("MMMM d, yyyy")
  def partialDate: SimpleDateFormat = new SimpleDateFormat("MMMM d")
  def monthAbbr: SimpleDateFormat = new SimpleDateFormat("MMM")
  def hour: SimpleDateFormat = new SimpleDateFormat("h a")
  def minute: SimpleDateFormat = new SimpleDateFormat(":mm")
  def meridiem: SimpleDateFormat = new SimpleDateFormat("a")
  def time: SimpleDateFormat = new SimpleDateFormat("h:mm a")
  def time12: SimpleDateFormat = new SimpleDateFormat("h:mm")
  def fullDateTime: SimpleDateFormat = new SimpleDateFormat("MMMM d, yyyy @ h:mm a")
  def partialDateTime: SimpleDateFormat = new SimpleDateFormat("MMMM d @ h:mm a")
  def rfc2822: SimpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z")
  def readableDate: SimpleDateFormat = new SimpleDateFormat("MM.dd.yyyy")
  def fullDateShortYear: SimpleDateFormat = new SimpleDateFormat("MM.dd.yy")
  def compactDate: SimpleDateFormat = new SimpleDateFormat("MM.dd.yyyy")
  def compactDateTime: SimpleDateFormat = new SimpleDateFormat("MM.dd.yy @ h:mm a")

  def rfc1123: SimpleDateFormat = {
    val rfc = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'")
    // Setting GMT makes the printed fields agree with the literal 'GMT' in the pattern.
    rfc.setTimeZone(TimeZone.getTimeZone("GMT"))
    rfc
  }

  object times extends Times {
    /**
     * Advances the caller's calendar as it goes, and the first slot is the calendar's current
     * time; with the defaults, 24h / 15min gives 96 dates, and any remainder of span / increment
     * is dropped.
     */
    def apply(calendar: Calendar, span: Long = 24.hours.millis, increment: Long = 15.minutes.millis): Seq[Date] = {
      val rows = (span / increment).toInt
      for (row <- 1 to rows) yield {
        val item = calendar.getTime
        calendar.add(Calendar.MILLISECOND, increment.toInt)
        item
      }
    }

    /**
     * The span is measured from startTime, not start, so 22:00 gives 22:15, 22:30 … 00:00 (8
     * slots, ending at midnight).
     */
    def from(startTime: Date): Seq[Date] = {
      val start = Calendar.getInstance()
      start.setTime(startTime)
      start.add(Calendar.MINUTE, 15)

      val end = Calendar.getInstance()
      end.setTime(start.getTime)
      // A lenient Calendar rolls day+1 over into the next month or year.
      end.set(Calendar.DAY_OF_MONTH, start.get(Calendar.DAY_OF_MONTH) + 1)
      end.set(Calendar.HOUR_OF_DAY, 0)
      end.set(Calendar.MINUTE, 0)
      end.set(Calendar.SECOND, 0)
      end.set(Calendar.MILLISECOND, 0)

      apply(start, end.getTimeInMillis - startTime.getTime)
    }
  }

  def parseDate(d: String): Box[Date] = tryo {
    fullDate.parse(d)
  }

  def parseDate(tz: TimeZone, d: String): Box[Date] = tryo {
    val f = fullDate
    // The zone controls how the parsed wall-clock text maps to an instant.
    f.setTimeZone(tz)
    f.parse(d)
  }

  /**
   * Keeps the year, month and day of date but takes the hour, minute, second and millisecond from
   * time, both read in the default zone.
   */
  def composeCalendar(date: Date, time: Date): Calendar = {
    val cal = Calendar.getInstance
    val calTime = Calendar.getInstance

    cal.setTime(date)
    calTime.setTime(time)

    cal.set(Calendar.HOUR_OF_DAY, calTime.get(Calendar.HOUR_OF_DAY))
    cal.set(Calendar.MINUTE, calTime.get(Calendar.MINUTE))
    cal.set(Calendar.SECOND, calTime.get(Calendar.SECOND))
    cal.set(Calendar.MILLISECOND, calTime.get(Calendar.MILLISECOND))
    cal
  }

  val gmtTimeZone = TimeZone.getTimeZone("GMT")

  def toGMT(d: Date, f: SimpleDateFormat): String = {
    val oldT = f.getTimeZone
    f.setTimeZone(gmtTimeZone)
    val res = f.format(d)
    // Restores the caller's zone so the formatter comes back unchanged.
    f.setTimeZone(oldT)
    res
  }

  /**
   * Ignores d.
   */
  def getTimeZone(d: Date): TimeZone = TimeZone.getDefault

  def asTimestamp(d: Date): Long = d.getTime

  /**
   * Compares calendar fields in the default zone, so the result depends on the JVM zone.
   */
  def sameDay_?(d1: Date, d2: Date): Boolean = {
    val cald1 = Calendar.getInstance
    val cald2 = Calendar.getInstance

    cald1.setTime(d1)
    cald2.setTime(d2)

    (cald1.get(Calendar.YEAR) == cald2.get(Calendar.YEAR)) &&
      (cald1.get(Calendar.MONTH) == cald2.get(Calendar.MONTH)) &&
      (cald1.get(Calendar.DAY_OF_MONTH) == cald2.get(Calendar.DAY_OF_MONTH))
  }

}
