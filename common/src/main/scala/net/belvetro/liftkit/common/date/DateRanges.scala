/*
 * Defines reusable date ranges: a DRange trait with containment, overlap and length tests, a plain
 * Range case class, and NamedDateRange values such as Today or Last Week whose bounds are
 * recomputed from the clock on every access. Each named range is also an Enumeration value, and
 * the first range built under each name is recorded in NamedRanges. Range.fromString turns a
 * string into a DRange: a fixed keyword picks a named range for the current user's zone, and
 * otherwise a single date or a comma-separated pair is parsed. Any result whose bounds equal a
 * recorded named range is swapped for that named range. Range.toString writes the comma-separated
 * form that DatesFromString reads back.
 */
package net.belvetro.liftkit.common.date

import net.liftweb.common.{Box, Empty, Full}
import net.liftweb.util.Helpers.tryo
import net.belvetro.liftkit.common.StringHelpers._
import org.joda.time.format.{DateTimeFormat, DateTimeFormatter}
import org.joda.time.{DateTime, DateTimeZone, Interval}
import JodaDateHelpers._

import java.util.Date
import scala.collection.mutable
import net.liftweb.util.TimeHelpers.TimeSpan
import net.liftweb.util.TimeHelpers

object DateRanges extends Enumeration {

  /**
   * Registry scanned by fromString; unapply returns the first recorded range whose current from
   * and to equal those of r, using the DRange == overload rather than object identity.
   */
  object NamedRanges {
    val all = mutable.ListBuffer[NamedDateRange]()
    def unapply(r: DRange): Option[NamedDateRange] = all.find(_ == r)
  }

  case class NamedDateRange(name: String, fromDateTime: () => DateTime, toDateTime: () => DateTime)
      extends Val(name) with DRange {
    val asURLParamValue = name.toLowerCase.dashed
    // Only the first range of each name, the val below, is kept here; the Today(user)-style
    // methods and each named match in Range.fromString build further ranges under the same names.
    if (!NamedRanges.all.exists(_.name == name)) NamedRanges.all += this
    /**
     * Bounds are recomputed on every access, so a named range follows the clock, and two reads may
     * differ if a day boundary passes between them.
     */
    def from = fromDateTime()
    def to = toDateTime()
  }

  object NamedDateRange {
    // Each range takes the enumeration's next id as it is built, so ranges are built one at a time
    def apply(name: String, fromDateTime: () => DateTime, toDateTime: () => DateTime): NamedDateRange =
      DateRanges.synchronized(new NamedDateRange(name, fromDateTime, toDateTime))
  }

  object Range {
    /**
     * A def, so the zone is read from currentTimeZone each time a default formatter is needed.
     */
    private def defaultDateFormat = DateTimeFormat.forPattern("MMddyyyy") withZone currentTimeZone
    def apply(from: Date, to: Date): Range = Range(new DateTime(from), new DateTime(to))
    def apply(interval: Interval): Range = Range(interval.getStart, interval.getEnd)
    def apply(t: (Date, Date)): Range = Range(new DateTime(t._1), new DateTime(t._2))
    // allow lookup of pre-defined named date range
    def fromString(dateString: String, dateFormat: DateTimeFormatter = defaultDateFormat): Box[DRange] =
      (dateString match {
        // Keywords build a fresh range through the def overloads, with the default
        // Helpers.CurrentTimeZone.get as the user; the final match may still replace it with the
        // recorded val of the same name when their bounds are equal.
        case "today" => Full(Today())
        case "yesterday" => Full(Yesterday())
        case "this-week" => Full(ThisWeek())
        case "last-week" => Full(LastWeek())
        case "this-month" => Full(ThisMonth())
        case "last-month" => Full(LastMonth())
        case "last-30-days" => Full(Last30Days())
        case "last-12-months" => Full(Last12Months())
        case "this-year" => Full(ThisYear())
        case "last-year" => Full(LastYear())
        // A single date means from that date up to endOfToday(); only when that fails is the
        // string read as two comma-separated dates, and if both fail the Empty from
        // DatesFromString is returned.
        case _ => DateFromString.parse(dateString, dateFormat).map(d => Full(Range(d, endOfToday()))).openOr {
          DatesFromString.parse(dateString, dateFormat)
              .map(t => Range(t._1, t._2))
        }
      }) match {
        // For example, a pair string whose parsed bounds exactly equal the current bounds of a
        // recorded range comes back as that NamedDateRange, not a plain Range.
        case Full(NamedRanges(range)) => Full(range)
        case other => other
      }
    /**
     * Writes from and to joined by a comma, the form DatesFromString reads; reading it back passes
     * the second date through Helpers.joda.eod.
     */
    def toString(range: DRange, dateFormat: DateTimeFormatter = defaultDateFormat): String =
        dateFormat.print(range.from) + "," + dateFormat.print(range.to)
    object DateFromString {
      def parse(str: String, dateFormat: DateTimeFormatter = defaultDateFormat): Box[DateTime] = {
        // The formatter is re-zoned to currentTimeZone even if the caller gave it another zone;
        // text it cannot parse is tried by fromTimestamp.
        tryo(dateFormat withZone currentTimeZone parseDateTime str) match {
          case Full(d) => Full(d)
          case _ => fromTimestamp(str)
        }
      }
      def unapply(str: String): Option[DateTime] = parse(str).toOption
    }
    object DatesFromString {
      def parse(str: String, dateFormat: DateTimeFormatter = defaultDateFormat): Box[(DateTime, DateTime)] =
        // Elements of the partition result that are not strings, or that fail to parse, are
        // dropped, so a Full result needs exactly two successful parses.
        partition(str, ",").productIterator.flatMap {
          case s: String => tryo(dateFormat withZone Helpers.joda.currentTimeZone parseDateTime s)
          case _ => Empty
        }.toList match {
          // The first date is kept as parsed; only the second goes through eod.
          case d1 :: d2 :: Nil => Full((d1, Helpers.joda.eod(d2)))
          case _ => Empty
        }
      def unapply(str: String): Option[(DateTime, DateTime)] = parse(str).toOption
    }
  }
  case class Range(from: DateTime, to: DateTime) extends DRange

  trait DRange {
    def from: DateTime
    def to: DateTime
    def toTuple = (from, to)
    /**
     * Inclusive at both ends, comparing instants by millis so the zone of d does not matter.
     */
    def contains(d: DateTime): Boolean = {
      (d.isAfter(from) || d.getMillis == from.getMillis) && (d.isBefore(to) || d.getMillis == to.getMillis)
    }
    /**
     * Does this `DRange` completely contain the interval given by [d1, d2]?
     *
     * @param d1 Start date
     * @param d2 End date
     * @return true if this `DRange` completely contains [d1, d2]
     */
    def encapsulates(d1: DateTime, d2: DateTime): Boolean = (
      d1.isAfter(from) && d1.isBefore(to) &&
      d2.isAfter(from) && d2.isBefore(to)
    )
    /**
     * Unlike contains, the test is strict at both ends, so a range never encapsulates itself or a
     * range that shares an endpoint with it.
     */
    def encapsulates(dr: DRange): Boolean = encapsulates(dr.from, dr.to)
    /**
     * Does this `DRange` have any overlap with the interval given by [d1, d2]?
     *
     * @param d1 Start date
     * @param d2 End date
     * @return true if [d1, d2] has any overlap with this `DRange`
     */
    def overlaps(d1: DateTime, d2: DateTime): Boolean = (
      ((d1.isAfter(from) || d1.equals(from)) && d1.isBefore(to))
      || (d2.isAfter(from) && (d2.isBefore(to) || d2.equals(to)))
      || Range(d1, d2).encapsulates(this)
    )
    /**
     * d1 counts from this range's from up to but not including to, d2 from after from up to and
     * including to, and the last clause covers [d1, d2] reaching past both ends; ranges that only
     * touch, one ending at the instant the other starts, do not overlap. Endpoint matches here use
     * DateTime.equals, which also compares zone and chronology.
     */
    def overlaps(dr: DRange): Boolean = overlaps(dr.from, dr.to)
    /**
     * The span is to's millis minus from's millis.
     */
    def length: TimeSpan = TimeSpan(to.getMillis - from.getMillis)
    /**
     * Both sides are compared as Long millis through the TimeSpan-to-Long conversion that the
     * ascriptions request.
     */
    def >(t: TimeHelpers#TimeSpan): Boolean = (length: Long) > (t: Long)
    def <(t: TimeHelpers#TimeSpan): Boolean = (length: Long) < (t: Long)
    /**
     * Overloads eq by argument type; for a TimeSpan it compares lengths in millis, not identity.
     */
    def eq(t: TimeHelpers#TimeSpan): Boolean = length.millis == t.millis
    /**
     * Structural match on bounds, evaluated at call time for named ranges; this is the test
     * NamedRanges.unapply uses.
     */
    def ==(r: DRange): Boolean = r.from.equals(from) && r.to.equals(to)
    /**
     * Printed with the fullDateTime formatter in the comma-separated form of Range.toString.
     */
    override def toString(): String = Range.toString(this, fullDateTime)
  }

  // implicit conversions of an optional time zone holder to a DateTimeZone, falling back to UTC
  private implicit def timezone(u: HasTimeZone): DateTimeZone = u.timezone.asDateTimeZone
  /**
   * An Empty or Failure box yields UTC.
   */
  private implicit def timezone(u: Box[HasTimeZone]): DateTimeZone = u.map(_.timezone.asDateTimeZone).openOr(DateTimeZone.UTC)

  /**
   * Each val is built once when DateRanges initializes and, being first with its name, is the
   * entry recorded in NamedRanges; its bounds come from the no-argument helpers. Each def overload
   * builds a new range per call, reading the default user at call time.
   */
  val Today: NamedDateRange = NamedDateRange("Today", () => today, () => endOfToday)
  def Today(user: Box[HasTimeZone] = Helpers.CurrentTimeZone.get): NamedDateRange = NamedDateRange("Today", () => today(user), () => endOfToday(user))
  val Yesterday: NamedDateRange = NamedDateRange("Yesterday", () => yesterday, () => endOfYesterday)
  def Yesterday(user: Box[HasTimeZone] = Helpers.CurrentTimeZone.get): NamedDateRange = NamedDateRange("Yesterday", () => yesterday(user), () => endOfYesterday(user))
  val ThisWeek: NamedDateRange = NamedDateRange("This Week", () => thisWeek, () => endOfThisWeek)
  def ThisWeek(user: Box[HasTimeZone] = Helpers.CurrentTimeZone.get): NamedDateRange = NamedDateRange("This Week", () => thisWeek(user), () => endOfThisWeek(user))
  val LastWeek: NamedDateRange = NamedDateRange("Last Week", () => lastWeek, () => endOfLastWeek)
  def LastWeek(user: Box[HasTimeZone] = Helpers.CurrentTimeZone.get): NamedDateRange = NamedDateRange("Last Week", () => lastWeek(user), () => endOfLastWeek(user))
  val ThisMonth: NamedDateRange = NamedDateRange("This Month", () => thisMonth, () => endOfThisMonth)
  def ThisMonth(user: Box[HasTimeZone] = Helpers.CurrentTimeZone.get): NamedDateRange = NamedDateRange("This Month", () => thisMonth(user), () => endOfThisMonth(user))
  val LastMonth: NamedDateRange = NamedDateRange("Last Month", () => lastMonth, () => endOfLastMonth)
  def LastMonth(user: Box[HasTimeZone] = Helpers.CurrentTimeZone.get): NamedDateRange = NamedDateRange("Last Month", () => lastMonth(user), () => endOfLastMonth(user))
  /**
   * Ends at endOfYesterday, so the current day is not included; Last 12 Months does the same.
   */
  val Last30Days: NamedDateRange = NamedDateRange("Last 30 Days", () => thirtyDaysAgo, () => endOfYesterday)
  def Last30Days(user: Box[HasTimeZone] = Helpers.CurrentTimeZone.get): NamedDateRange = NamedDateRange("Last 30 Days", () => thirtyDaysAgo(user), () => endOfYesterday(user))
  val Last12Months: NamedDateRange = NamedDateRange("Last 12 Months", () => twelveMonthsAgo, () => endOfYesterday)
  def Last12Months(user: Box[HasTimeZone] = Helpers.CurrentTimeZone.get): NamedDateRange = NamedDateRange("Last 12 Months", () => twelveMonthsAgo(user), () => endOfYesterday(user))
  val ThisYear: NamedDateRange = NamedDateRange("This Year", () => firstDayOfYear, () => now)
  /**
   * Ends at the current instant in the user's zone rather than at year end, in UTC when user is
   * Empty.
   */
  def ThisYear(user: Box[HasTimeZone] = Helpers.CurrentTimeZone.get): NamedDateRange = NamedDateRange("This Year", () => firstDayOfYear(user), () => new DateTime(timezone(user)))
  val LastYear: NamedDateRange = NamedDateRange("Last Year", () => firstDayOfLastYear, () => endOfLastYear)
  def LastYear(user: Box[HasTimeZone] = Helpers.CurrentTimeZone.get): NamedDateRange = NamedDateRange("Last Year", () => firstDayOfLastYear(user), () => endOfLastYear(user))

}
