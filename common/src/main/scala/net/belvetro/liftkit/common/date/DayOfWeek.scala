/*
 * Enumeration of the days of the week built on CustomEnum: seven named days plus a placeholder
 * default labelled "Select Day" for a form choice that has not been made.
 */
package net.belvetro.liftkit.common.date

import net.belvetro.liftkit.common.CustomEnum

case class DayOfWeek(name: String) extends Days.Value

object Days extends CustomEnum[DayOfWeek] {
  val defaultValue = DayOfWeek("Select Day")
  val Sunday = DayOfWeek("Sunday")
  val Monday = DayOfWeek("Monday")
  val Tuesday = DayOfWeek("Tuesday")
  val Wednesday = DayOfWeek("Wednesday")
  val Thursday = DayOfWeek("Thursday")
  val Friday = DayOfWeek("Friday")
  val Saturday = DayOfWeek("Saturday")
}
