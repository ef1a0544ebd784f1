/*
 * Renders a length-limited text field as a textarea or single-line input bound to get and set.
 * Both always add the message CSS class, using an empty string when there is none, and validation
 * puts a maximum-length check first.
 */
package net.belvetro.liftkit.mapper.field

import scala.xml.Elem

import net.liftweb.http.SHtml.{ElemAttr, textarea, text}
import net.liftweb.mapper.{MappedTextarea, Mapper}
import net.liftweb.util.HtmlHelpers

class MappedTextareaField[FieldOwner <: Mapper[FieldOwner]](fieldOwner: FieldOwner, maxLen: Int)
    extends MappedTextarea[FieldOwner](fieldOwner, maxLen) with Validatable[String, FieldOwner] with HtmlHelpers {

  def toTextarea: Elem = toTextarea()

  def toTextarea(attrs: (String, String)*): Elem =
    addCssClass(getMessageClass.openOr(""), textarea(get, set(_), attrs: _*))
  
  /**
   * The text class follows the message class, so an empty message class leaves just the text
   * class.
   */
  def toInput: Elem = addCssClass(getMessageClass.openOr("") + " text ", text(get, set(_)))

  override def validations = {
    (valMaxLen(maxLen, "\"%s\" is too long. Maximum length: %s characters.".format(displayName, maxLen)) _) :: super.validations
  }
}
