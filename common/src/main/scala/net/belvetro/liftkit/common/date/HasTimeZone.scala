/*
 * Anything that carries a ConvertableTimeZone, such as the per-request CurrentTimeZone value.
 */
package net.belvetro.liftkit.common.date

trait HasTimeZone {
  def timezone: ConvertableTimeZone
}
