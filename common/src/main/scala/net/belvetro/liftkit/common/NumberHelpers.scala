/*
 * Number formatting and parsing helpers, mixed in as a trait or imported from the companion
 * object: BigDecimal amounts become dollar or percent strings, strings parse leniently into Lift
 * Box values, and an implicit Double wrapper adds degree and radian conversion.
 */
package net.belvetro.liftkit.common

import net.liftweb._
  import common._
  import util._
    import Helpers._

import java.math.MathContext
import java.text.{DecimalFormat, DecimalFormatSymbols}

trait NumberHelpers {

  val usdFormat = {
    val symbols = new DecimalFormatSymbols()
    symbols.setDecimalSeparator('.')
    symbols.setGroupingSeparator(',')
    val frmt = new DecimalFormat("'$'0.##", symbols)
    frmt.setGroupingSize(3)
    frmt.setGroupingUsed(true)
    frmt.setMaximumFractionDigits(2)
    frmt.setMinimumFractionDigits(2)
    frmt
  }
  /**
   * The amount goes through a Double before formatting, and output always has two decimals, e.g.
   * 1234.5 gives "$1,234.50".
   */
  def usd(d: BigDecimal) = usdFormat.format(d.toString.toDouble)

  def percentage(d: BigDecimal, precision: Int = 4): String = {
    import java.text.MessageFormat
    // Pattern digits are '#', so trailing zeros drop: precision 1 turns 0.1234 into "12.3%", and
    // precision 0 or below gives a whole percent.
    MessageFormat.format("{0,number,#"+ (if (precision > 0) "."+"#" * precision else "") +"%}", d.toString.toDouble: java.lang.Double)
  }

  def asDecimal(s: String, context: MathContext = MathContext.DECIMAL64): Box[BigDecimal] = {
    val frmt = new DecimalFormat()
    frmt.setParseBigDecimal(true)
    if (null != s && "" != s)
      // A null or empty string yields Empty, while parse errors become a Failure through tryo.
      tryo(BigDecimal(frmt.parse(s).asInstanceOf[java.math.BigDecimal].round(context)))
    else Empty
  }

  // multiply by pi / 180 and 180 / pi respectively
  def toRadians(d:Double):Double = d * (math.Pi / 180)
  def toDegrees(d:Double):Double = d * (180 / math.Pi)

  @throws(classOf[NumberFormatException])
  def toFloat(s: String):Float = s.trim.toFloat

  def asFloat(s: String): Box[Float] = tryo(toFloat(s))

  implicit def dbl2SuperDouble(d:Double) = new SuperDouble(d)
  class SuperDouble(d:Double) {
    def degrees = toDegrees(d)
    def radians = toRadians(d)
  }
}

object NumberHelpers extends NumberHelpers
