/*
 * Enumeration of time units from minutes to months, with a placeholder default labelled "Choose
 * Type" for a form choice that has not been made.
 */
package net.belvetro.liftkit.common.date

import net.belvetro.liftkit.common.CustomEnum

case class TimeUnit(name: String) extends TimeUnits.Value

object TimeUnits extends CustomEnum[TimeUnit] {
  val defaultValue = TimeUnit("Choose Type")
  val Minutes = TimeUnit("Minutes")
  val Hours = TimeUnit("Hours")
  val Days = TimeUnit("Days")
  val Weeks = TimeUnit("Weeks")
  val Months = TimeUnit("Months")
}
