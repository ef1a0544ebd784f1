/*
 * Type class that parses a string into a boxed T, with or without a TZ.
 */
package net.belvetro.liftkit.common.date

import net.liftweb.common.Box

trait DateParser[T,TZ] {
  def parseDate(d: String): Box[T]

  def parseDate(tz: TZ, d: String): Box[T]
}
