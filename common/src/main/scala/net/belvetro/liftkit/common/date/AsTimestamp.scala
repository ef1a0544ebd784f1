/*
 * Type class that converts a value of type D into a Long timestamp.
 */
package net.belvetro.liftkit.common.date

trait AsTimestamp[D] {
  def asTimestamp(d: D): Long
}
