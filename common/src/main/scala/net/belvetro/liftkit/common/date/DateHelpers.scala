/*
 * Date helpers meant to be mixed in, combining abstract hooks with fixed values for form select
 * lists. The hooks cover finding the user's time zone, converting dates to local time and
 * rendering time spans as text. CurrentTimeZone keeps the time zone lookup for one request. The
 * trait's daySuffix forwards to the companion object, so either can be called.
 */
package net.belvetro.liftkit.common.date

import java.util.Date

import net.liftweb.common.Box
import net.liftweb.http.RequestVar
import net.liftweb.util.TimeHelpers.TimeSpan
import org.joda.time.DateTime

trait DateHelpers {

  def getCurrentTimeZone: Box[HasTimeZone]

  /**
   * The default is passed by name, so getCurrentTimeZone runs on the first read within a request,
   * and that result is reused for the rest of that request.
   */
  object CurrentTimeZone extends RequestVar[Box[HasTimeZone]](getCurrentTimeZone)

  val java: JavaDateHelpers = JavaDateHelpers

  val joda: JodaDateHelpers = JodaDateHelpers

  def user(d: Date): LocalDateTime

  def user(dt: DateTime): LocalDateTime

  implicit def dToLocal(d: Date): LocalDateTime

  implicit def dtToLocal(dt: DateTime): LocalDateTime

  /**
    * The hours of the day: (0,"0"), (1,"1"), ... (23,"23")
    */
  val hourSelectValues: IndexedSeq[(Int, String)] =
    (0 to 23).map(v => (v, v.toString))

  /**
    * The minutes of the hour: (0,"0"), (1,"1"), ... (59,"59")
    */
  val minuteSelectValues: IndexedSeq[(Int, String)] =
    (0 to 59).map(v => (v, v.toString))

  /**
   * Each pair is (value, label), and both halves hold the same string.
   */
  val meridiemSelectValues = Seq("AM" -> "AM", "PM" -> "PM")

  def timespanToReadable(ts: TimeSpan, units: ReadableTimeUnits = ShortReadableUnits): String

  def millisToReadable(millis: Long, units: ReadableTimeUnits = ShortReadableUnits): String

  def daySuffix(day: Int): String = DateHelpers.daySuffix(day)

  /**
   * Keys are seconds, computed in Long arithmetic; for example "2 hours" is 2 * 60 * 60 = 7200 and
   * "1 month" is taken as 30 days.
   */
  val RelativeTimeSelectValues = Seq[(Long, String)](
    0L -> "0 mins",
    30L * 60 -> "30 mins",
    45L * 60 -> "45 min",
    60L * 60 -> "1 hour",
    2L * 60 * 60 -> "2 hours",
    4L * 60 * 60 -> "4 hours",
    8L * 60 * 60 -> "8 hours",
    12L * 60 * 60 -> "12 hours",
    24L * 60 * 60 -> "1 day",
    2L * 24 * 60 * 60 -> "2 days",
    7L * 24 * 60 * 60 -> "1 week",
    14L * 24 * 60 * 60 -> "2 weeks",
    30L * 24 * 60 * 60 -> "1 month")

  /**
    * RelativeTimeSelectValues followed by periods of several months.
    */
  val RelativeTimeSelectValuesExtended: Seq[(Long, String)] =
    // Months are counted as 30 days, so "12 months" is 12 * 30 * 86400 = 31,104,000 seconds, which
    // is 360 days rather than a calendar year.
    RelativeTimeSelectValues ++
      Seq[(Long, String)](
        2L * 30 * 24 * 60 * 60 -> "2 months",
        3L * 30 * 24 * 60 * 60 -> "3 months",
        4L * 30 * 24 * 60 * 60 -> "4 months",
        5L * 30 * 24 * 60 * 60 -> "5 months",
        6L * 30 * 24 * 60 * 60 -> "6 months",
        9L * 30 * 24 * 60 * 60 -> "9 months",
        12L * 30 * 24 * 60 * 60 -> "12 months")
}

object DateHelpers {

  def daySuffix(day: Int): String = {
    // Any value outside 1 to 31 throws IllegalArgumentException, but the length of the actual
    // month is not checked.
    require(day >= 1 && day <= 31, "Invalid day of month")
    day match {
      // Only these exact days match, so 11, 12 and 13 fall through to "th"; for example 22 gives
      // "nd" but 12 gives "th".
      case 1|21|31 => "st"
      case 2|22 => "nd"
      case 3|23 => "rd"
      case _ => "th"
    }
  }
}
