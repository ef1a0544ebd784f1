/*
 * Binds a length-limited string field to HTML inputs, plain or Ajax, whose submit handlers store
 * the submitted text and then run a caller callback. An input gets the message CSS class only when
 * the field is required and validation reports problems. A maximum-length check is put ahead of
 * the inherited validations.
 */
package net.belvetro.liftkit.mapper.field

import scala.xml.Elem

import net.belvetro.liftkit.common.StringHelpers._
import net.liftweb.common.Full
import net.liftweb.http.SHtml.{ajaxText, ElemAttr, text}
import net.liftweb.http.js.JsCmd
import net.liftweb.mapper.{MappedString, Mapper}
import net.liftweb.util.HtmlHelpers

class MappedStringField[FieldOwner <: Mapper[FieldOwner]](fieldOwner: FieldOwner, maxLen: Int)
  extends MappedString[FieldOwner](fieldOwner, maxLen) with Validatable[String, FieldOwner] with HtmlHelpers {

  def toInput: Elem = toInput("class" -> "text")
  
  /**
   * Passes a callback that does nothing, so submitting only updates the field.
   */
  def toInput(attr: (String, String)*): Elem = toInput({str: String => ()}, attr :_*)

  def toInput(onSubmit: String => Any, attr: (String, String)*): Elem = {
    val e = text(get, {str: String =>
      str.box match {
        case Full(_) => this(str)
        // When the box is not Full and the default value is null, the field is stored as null
        // instead of the submitted string.
        case _ if defaultValue == null => this(null)
        case _ => this(str)
      }
      // Runs after the field is set, so the callback sees the new value.
      onSubmit(str)
    }, attr: _*)

    if (required_? && validate.nonEmpty)
      addCssClass(getMessageClass, e) else e
  }

  def toAjaxInput(onSubmit: String => JsCmd, attr: (String, String)*): Elem = {

    val e = ajaxText(get, {str: String =>
      str.box match {
        case Full(_) => this(str)
        case _ if defaultValue == null => this(null)
        case _ => this(str)
      }
      onSubmit(str)
    }, attr: _*)

    if (required_? && validate.nonEmpty)
      addCssClass(getMessageClass, e) else e
  }

  override def validations = {
    (valMaxLen(maxLen, "%s is too long. Maximum length: %s".format(displayName, maxLen.toString)) _) :: super.validations
  }
}
