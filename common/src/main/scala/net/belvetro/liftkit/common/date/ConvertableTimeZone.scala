/*
 * Time zone that can be given as either a Joda DateTimeZone or a java.util.TimeZone.
 */
package net.belvetro.liftkit.common.date

import org.joda.time.DateTimeZone

trait ConvertableTimeZone {
  def asDateTimeZone: DateTimeZone
  def asTimeZone: java.util.TimeZone
}
