/*
 * Parses, validates, masks and formats phone number strings with Google's libphonenumber, with
 * "US" as the default region. The trait keeps one shared PhoneNumberUtil instance and the helpers.
 * The companion object mixes that trait in and adds implicit conversions, so strings and
 * convertible values can be passed where a PhoneNumber or SuperPhone is expected. Most helpers
 * catch parse errors with tryo and return a Box or the input text instead.
 */
package net.belvetro.liftkit.common

import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat._
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber

import net.liftweb.common._
import net.liftweb.util.Helpers.tryo

import scala.util.matching.Regex

object PhoneHelpers extends PhoneHelpers {

  implicit def strToPhone(str: String): PhoneNumber =
    phoneNumberUtil.parse(str, "US")

  /**
   * The extension is not a constructor field, so case-class equality ignores it, and copy always
   * gives back Empty; only the companion apply overloads set it, by overriding it in anonymous
   * subclasses.
   */
  case class SuperPhone(number: String, countryCode: String = "US") {
    val extension: Box[String] = Empty
    def hasExtension = extension.isDefined
  }
  object SuperPhone {
    def apply(number: String, ext: String, countryCode: String): SuperPhone = {
      new SuperPhone(number, countryCode) {
        override val extension: Box[String] = Full(ext)
      }
    }
    def apply(number: String, ext: Box[String], countryCode: String): SuperPhone = {
      new SuperPhone(number, countryCode) {
        override val extension: Box[String] = ext
      }
    }
  }

  trait ConvertableToPhone {
    def toPhoneNumber: SuperPhone
  }

  implicit def convToSuper(c: ConvertableToPhone): SuperPhone = c.toPhoneNumber
  /**
   * An Empty or Failure box becomes a SuperPhone with an empty number.
   */
  implicit def bOfConvToSuper(c: Box[ConvertableToPhone]): SuperPhone = c.map(_.toPhoneNumber) openOr SuperPhone("")
}
trait PhoneHelpers {

  import PhoneHelpers._

  val phoneNumberUtil = PhoneNumberUtil.getInstance()

  def clean(phone: String): String = phone.replaceAll("[^\\d]", "")

  val Extractor: Regex = "^\\((\\d{3})\\)\\s(\\d{3})-(\\d{4})".r
  // Hides the area code and prefix, keeping only the last four digits
  def mask(replacement: String = "x")(number: String): Box[String] =
    number match {
      case Extractor(area, pre, suffix) =>
        // For example, "(555) 123-4567" with the default replacement gives "(xxx) xxx-4567"; any
        // other layout gives Empty.
        val r = replacement * 3
        Full("(%s) %s-%s" format (r, r, suffix))
      case _ => Empty
    }

  def normalize(phone: String, country: String = "US"): Box[PhoneNumber] =
    tryo { phoneNumberUtil.parse(phone, country) }

  def isValid_?(n: String, country: String = "US"): Boolean =
    tryo {
      phoneNumberUtil.parse(n, country)
    } match {
      // A number can parse and still not be valid for the region, so this second check is needed
      // to reject it.
      case Full(ph) => phoneNumberUtil.isValidNumberForRegion(ph, country)
      case _ => false
    }

  def nationalFormat(ph: PhoneNumber): String =
    phoneNumberUtil.format(ph, NATIONAL)

  def nationalFormat(ph: Box[PhoneNumber]): String =
    ph match {
      case Full(num) => phoneNumberUtil.format(num, NATIONAL)
      case _ => ""
    }

  def nationalFormat(ph: String, country: String = "US"): String =
    normalize(ph, country) match {
      case Full(n) => nationalFormat(n)
      case _ => ph
    }

  def toE164(phone: String, country: String = "US"): Box[String] =
    normalize(phone, country) match {
      case Full(p) => Full(phoneNumberUtil.format(p, E164))
      // Parse exceptions already arrive here as a Failure and are passed on unchanged; the next
      // case only catches Empty.
      case f: Failure => f
      case _ => Failure("Error Processing Phone Number")
    }

  def format_*(num: String, extension: Box[String], frmt: PhoneNumberUtil.PhoneNumberFormat, ext_? : Boolean = true, country: String = "US"): String = {
    // The extension is appended as " ext. 42" whether or not the number parsed.
    def withExtension(ph: String) = extension map { ph + " ext. " + _ } openOr ph
    tryo {
      val ph = phoneNumberUtil.format(phoneNumberUtil.parse(num, country), frmt)
      if (ext_?) withExtension(ph) else ph
    } openOr {
      // unparseable numbers are returned as given
      if (ext_?) withExtension(num) else num
    }
  }

  def format(phone: SuperPhone, frmt: PhoneNumberUtil.PhoneNumberFormat, ext_? : Boolean): String =
    format_*(phone.number, phone.extension, frmt, ext_?, phone.countryCode)

  def npa(phone: SuperPhone): String = npa_*(phone.number)
  /**
   * The String is turned into a PhoneNumber through the implicit strToPhone, so an unparseable
   * string throws instead of returning a Box.
   */
  def npa(phone: String): String = npa_*(phone)

  def npa_*(phone: PhoneNumber): String = {
    val number = phoneNumberUtil.getNationalSignificantNumber(phone)
    // Numbers with no geographic area code have a length of 0 here, so the result is "".
    number.substring(0, phoneNumberUtil.getLengthOfGeographicalAreaCode(phone))
  }
}
