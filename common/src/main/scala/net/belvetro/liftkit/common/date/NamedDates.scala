/*
 * Type class of named reference dates, such as the start and end of days, weeks, months and years,
 * and dates a set number of days or months back. Most names come in two forms, one with no zone
 * and one taking a TZ. Which zone the first form uses, and exactly what instant counts as an
 * "end", is left to each implementation.
 */
package net.belvetro.liftkit.common.date

trait NamedDates[D,TZ] {
  /**
   * Returns the end-of-day counterpart of d, in the same type D.
   */
  def eod(d: D): D

  def xDaysAgo(days: Int, tz: TZ): D

  def xMonthsAgo(months: Int, tz: TZ): D

  def today: D

  def today(tz: TZ): D

  def endOfToday: D

  def endOfToday(tz: TZ): D

  def tomorrow: D

  def tomorrow(tz: TZ): D

  def endOfTomorrow: D

  def endOfTomorrow(tz: TZ): D

  def yesterday: D

  def yesterday(tz: TZ): D

  def endOfYesterday: D

  def endOfYesterday(tz: TZ): D

  def thisWeek: D

  def thisWeek(tz: TZ): D

  def endOfThisWeek: D

  def endOfThisWeek(tz: TZ): D

  def lastWeek: D

  def lastWeek(tz: TZ): D

  def endOfLastWeek: D

  def endOfLastWeek(tz: TZ): D

  def thisMonth: D

  def thisMonth(tz: TZ): D

  def endOfThisMonth: D

  def endOfThisMonth(tz: TZ): D

  def lastMonth: D

  def lastMonth(tz: TZ): D

  def endOfLastMonth: D

  def endOfLastMonth(tz: TZ): D

  def thirtyDaysAgo: D

  def thirtyDaysAgo(tz: TZ): D

  def twelveMonthsAgo: D

  def twelveMonthsAgo(tz: TZ): D

  def firstDayOfYear: D

  def firstDayOfYear(tz: TZ): D

  def firstDayOfLastYear: D

  def firstDayOfLastYear(tz: TZ): D

  def endOfLastYear: D

  def endOfLastYear(tz: TZ): D
}
