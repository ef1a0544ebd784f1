package net.belvetro.liftkit.common.date

import org.joda.time.{DateTime, LocalDateTime}

case class CurrentCalendarSelection(startMillis: Long, endMillis: Long) {

  /**
   * Keeps the default-zone wall-clock fields, reinterpreted in currentTimeZone.
   */
  lazy val start: DateTime = new LocalDateTime(startMillis).toDateTime(Helpers.joda.currentTimeZone)
  lazy val end: DateTime = new LocalDateTime(endMillis).toDateTime(Helpers.joda.currentTimeZone)

}
