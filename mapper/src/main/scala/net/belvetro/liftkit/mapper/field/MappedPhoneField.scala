/*
 * A Mapper string field, up to 25 characters, that stores phone numbers read against a country
 * code, by default the JVM locale's country. Values that can become phone numbers are stored as
 * their number, and the set filter rewrites parseable input in national format. Validation adds a
 * length check and a phone-number check before the inherited rules. Rendering can add a fixed
 * input mask.
 */
package net.belvetro.liftkit.mapper.field

import java.util.Locale

import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat
import net.belvetro.liftkit.common.PhoneHelpers._
import net.belvetro.liftkit.common.PhoneHelpers
import net.belvetro.liftkit.common.StringHelpers._
import net.liftweb.common.Full
import net.liftweb.http.S
import net.liftweb.mapper.Mapper
import net.liftweb.util.Helpers._
import net.liftweb.util.{FieldError, Helpers}

import scala.xml.{NodeSeq, Text}

class MappedPhoneField[FieldOwner <: Mapper[FieldOwner]](fieldOwner: FieldOwner,
                                                         val countryCode: String = Locale.getDefault.getCountry)
  extends MappedStringField(fieldOwner, 25) {

  def defaultErrorMsg = S ? "invalid.phone"

  def phoneNumberFormat = PhoneNumberFormat.NATIONAL
  
  /**
   * Phone-convertible values, whether bare or wrapped in Full, are stored as their number;
   * anything else takes the inherited string path.
   */
  override def setFromAny(in: Any): String =
    in match {
      case n: ConvertableToPhone => this.set(n.toPhoneNumber.number)
      case Full(n: ConvertableToPhone) => this.set(convToSuper(n).number)
      case s => super.setFromAny(s)
    }

  def toE164 = PhoneHelpers.toE164(get, countryCode)

  private def isValid_?(v: String): List[FieldError] =
    // A null value fails only when the field is required, and the message falls back to "Phone
    // Number" when displayName is empty.
    if (v.null_?) {
      if (required_?) List(FieldError(this, Text("%s is required.".format(if (displayName.isEmpty) "Phone Number" else displayName))))
      else Nil
    } else if (PhoneHelpers.isValid_?(v.trim, countryCode)) Nil
    else List(FieldError(this, Text(defaultErrorMsg)))

  /**
   * If normalizing fails or formatting throws, the input comes back unchanged, so unparseable text
   * stays as typed.
   */
  private def format(f: PhoneNumberFormat)(in: String): String = {
    normalize(in, countryCode) match {
      case Full(n) => Helpers.tryo {
        phoneNumberUtil.format(n, f)
      } openOr in
      case _ => in
    }
  }

  /**
   * The length check comes before the phone check, and both run ahead of the inherited
   * validations.
   */
  override def validations =
    valMaxLen(maxLen, defaultErrorMsg) _ ::
      isValid_? _ ::
      super.validations

  override def setFilter =
    format(PhoneNumberFormat.NATIONAL) _ ::
      super.setFilter

  /**
   * Renders the input, optionally with an input mask.
   *
   * @param mask_? Should the input show a mask
   */
  def toInput(mask_? : Boolean, attr : (String,String)*): NodeSeq = {
    if(mask_?) {
      // The mask attribute follows the caller's attributes.
      super.toInput(  attr :+ (("data-inputmask" -> """'mask' : '(999) 999-9999'""" )) : _*)
    } else {
      super.toInput(attr:_*)
    }
  }

}
