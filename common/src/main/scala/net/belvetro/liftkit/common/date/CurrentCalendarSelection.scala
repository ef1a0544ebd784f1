/*
 * Stores a selected range as two millisecond values and lazily turns each into a DateTime in the
 * current time zone.
 */
package net.belvetro.liftkit.common.date

import org.joda.time.DateTime

case class CurrentCalendarSelection(startMillis: Long, endMillis: Long) {

  /**
   * Keeps the default-zone wall-clock fields, reinterpreted in currentTimeZone.
   */
  lazy val start: DateTime = new org.joda.time.LocalDateTime(startMillis).toDateTime(Helpers.joda.currentTimeZone)
  /**
   * Like start, this is computed on first access, so currentTimeZone is read then rather than at
   * construction.
   */
  lazy val end: DateTime = new org.joda.time.LocalDateTime(endMillis).toDateTime(Helpers.joda.currentTimeZone)

}
