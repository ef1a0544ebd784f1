package net.belvetro.liftkit.common.date

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormatter

/**
  * Helps with dealing with datetimes in the local timezone
  *
  * @param dt the DateTime
  */
case class LocalDateTime(dt: DateTime) {
  /**
    * get the datetime attached to the local timezone
    *
    * @return the DateTime with the local timezone
    */
  def get: DateTime = dt.withZone(JodaDateHelpers.currentTimeZone)

  /**
    * format the datetime using the given formatter
    *
    * @param formatter the DateTimeFormatter to use
    * @return the formatted datetime as a String
    */
  def format(formatter: DateTimeFormatter): String = formatter.print(get)

  /**
    * format the datetime using the given format pattern
    *
    * @param p the format pattern
    * @return the formatted datetime as a String
    */
  def format(p: String): String = JodaDateHelpers.format(pattern = p) print get
}

object LocalDateTime {
  def apply(d: java.util.Date): LocalDateTime =
    // Keeps the Date's instant and attaches the zone current at construction; get applies whatever
    // zone is current when it is called.
    new LocalDateTime(new DateTime(d.getTime).withZone(JodaDateHelpers.currentTimeZone))
}
