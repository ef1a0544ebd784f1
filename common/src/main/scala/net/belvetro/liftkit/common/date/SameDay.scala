/*
 * Type class that decides whether two values of D fall on the same day.
 */
package net.belvetro.liftkit.common.date

trait SameDay[D] {
  def sameDay_?(d1: D, d2: D): Boolean
}
