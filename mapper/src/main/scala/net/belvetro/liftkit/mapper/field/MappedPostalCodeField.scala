/*
 * Renders a postal code column as a plain or Ajax text input and adds a maximum-length check to
 * its validations. Both input builders write the submitted string into the field before calling
 * the caller's handler. They then tag the element with CSS classes, adding the message class when
 * the field is required.
 */
package net.belvetro.liftkit.mapper.field

import net.liftweb.http.{S, SHtml}
import net.liftweb.http.js.JsCmd
import net.liftweb.mapper._
import net.liftweb.util.HtmlHelpers

class MappedPostalCodeField[FieldOwner <: Mapper[FieldOwner]](fieldOwner: FieldOwner, country: MappedCountry[FieldOwner])
  extends MappedPostalCode[FieldOwner](fieldOwner, country) with Validatable[String, FieldOwner] with HtmlHelpers
{
  def toInput: scala.xml.Elem = toInput({str: String => {}})

  def toInput(onSubmit: String => Any, attr: (String, String)*) = {
    val e = SHtml.text(get, str => {
      this.set(str)
      onSubmit(str)
    }, attr: _*)

    // With no message class this yields " text ".
    if (required_?) addCssClass((getMessageClass openOr "") + " text ", e)
    else addCssClass("text", e)
  }

  def toAjaxInput(onSubmit: String => JsCmd, attr: (String, String)*) = {
    val e = SHtml.ajaxText(get, str => {
      this.setFromAny(str)
      onSubmit(str)
    }, attr: _*)

    if (required_?) addCssClass((getMessageClass openOr "") + " text ", e)
    else addCssClass("text", e)
  }

  override def validations = {
    valMaxLen(maxLen, S.?("%s is too long. Maximum length: %s characters.".format(displayName, maxLen.toString))) _ :: super.validations
  }
}
