/*
 * Builds Lift mapper query parameters for date-time fields that accept either java.util.Date or
 * Joda DateTime, converting DateTime with toDate. The single-date helpers wrap By, By_> and By_<.
 * ByDateRange builds bound BySql clauses for ranges and for interval overlap, and ByNamedDateRange
 * delegates to it.
 */
package net.belvetro.liftkit.mapper

import java.util.Date
import net.liftweb.mapper._
import org.joda.time.DateTime
import net.liftweb.common.Logger
import net.belvetro.liftkit.common.date.DateRanges.{NamedDateRange, DRange}

trait DateQueryParams {

  def ByDate[M <: Mapper[M]](dateField: MappedDateTime[M], date: DateTime): QueryParam[M] =
    By(dateField, date.toDate)
  def ByDate[M <: Mapper[M]](dateField: MappedDateTime[M], date: Date): QueryParam[M] =
    By(dateField, date)

  def ByDate_>[M <: Mapper[M]](dateField: MappedDateTime[M], date: DateTime): QueryParam[M] =
    By_>(dateField, date.toDate)
  def ByDate_>[M <: Mapper[M]](dateField: MappedDateTime[M], date: Date): QueryParam[M] =
    By_>(dateField, date)

  def ByDate_<[M <: Mapper[M]](dateField: MappedDateTime[M], date: DateTime): QueryParam[M] =
    By_<(dateField, date.toDate)
  def ByDate_<[M <: Mapper[M]](dateField: MappedDateTime[M], date: Date): QueryParam[M] =
    By_<(dateField, date)

  object ByDateRange extends Logger {

    def apply[M <: Mapper[M]](dateField: MappedDateTime[M], inclusive: Boolean, start: Date, end: Date): BySql[M] = {
      val f = dateField.dbSelectString
      // The inclusive flag picks >= and <= or strict > and <; start binds to the first placeholder
      // and end to the second.
      val sql = inclusive match {
        case true => f + " >= ? and " + f + " <= ?"
        case false => f + " > ? and " + f + " < ?"
      }

      new BySql(sql, IHaveValidatedThisSQL("Jane Doe", "06/01/2011"), start, end)
    }

    def apply[M <: Mapper[M]](dateField: MappedDateTime[M], inclusive: Boolean, start: DateTime, end: DateTime): BySql[M] =
      apply(dateField, inclusive, start.toDate, end.toDate)

    def apply[M <: Mapper[M]](dateField: MappedDateTime[M], inclusive: Boolean, range: DRange): BySql[M] =
      apply(dateField, inclusive, range.from.toDate, range.to.toDate)

    /**
     * Matches rows whose stored start falls inside the range, whose stored end falls inside it, or
     * whose stored interval strictly encloses it. For example, stored 5..20 against range 10..15
     * matches only through the third test. The bind list repeats fromDate and toDate once for each
     * placeholder pair.
     */
    def overlaps[M <: Mapper[M]](fromDateField: MappedDateTime[M], toDateField: MappedDateTime[M],
                                 range: DRange): BySql[M] = {
      val (fromDate, toDate) = (range.from.toDate, range.to.toDate)
      new BySql(
        """((%s >= ? AND %s <= ?) OR (%s >= ? AND %s <= ?) OR (%s < ? AND %s > ?))""".
          format(fromDateField.dbSelectString, fromDateField.dbSelectString,
                 toDateField.dbSelectString, toDateField.dbSelectString,
                 fromDateField.dbSelectString, toDateField.dbSelectString),
        IHaveValidatedThisSQL("Jane Doe", "06/01/2011"),
        fromDate, toDate, fromDate, toDate, fromDate, toDate)
    }
  }
  /**
   * Bounds are inclusive unless told otherwise; range.from and range.to go to whichever apply
   * overload fits their type.
   */
  def ByNamedDateRange[M <: Mapper[M]](dateField: MappedDateTime[M], range: NamedDateRange, inclusive: Boolean = true): QueryParam[M] =
    ByDateRange(dateField, inclusive, range.from, range.to)
}
