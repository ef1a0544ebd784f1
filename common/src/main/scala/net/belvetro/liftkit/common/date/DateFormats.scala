/*
 * Type class naming the date and time formats an implementation must supply in some format type F,
 * from full and partial dates to the RFC 2822 and RFC 1123 forms.
 */
package net.belvetro.liftkit.common.date

trait DateFormats[F] {

  def fullDate: F

  def partialDate: F

  def monthAbbr: F

  def hour: F

  def minute: F

  def meridiem: F

  def time: F

  def time12: F

  def fullDateTime: F

  def partialDateTime: F

  def rfc2822: F

  def readableDate: F

  def fullDateShortYear: F

  def compactDate: F

  def compactDateTime: F

  def rfc1123: F

}
