/*
 * A Long-valued mapper field that renders as a text input followed by a number-mask script, with a
 * validator that rejects non-positive values.
 */
package net.belvetro.liftkit.mapper.field

import net.belvetro.liftkit.common.HtmlHelpers
import net.liftweb.mapper.{Mapper, MappedLong}
import net.liftweb.util.FieldError

import scala.xml._

class MappedLongField[FieldOwner <: Mapper[FieldOwner]](fieldOwner: FieldOwner)
  extends MappedLong[FieldOwner](fieldOwner)
  with Validatable[Long, FieldOwner]
  with HtmlHelpers {

  /**
   * Only values above zero pass, so 0 yields a single FieldError carrying msg.
   */
  def valMin(msg: String)(v: Long) = if (v > 0) Nil else List(FieldError(this, Text(msg)))

  def toInput: NodeSeq = toInput(("class", "text"))

  /**
   * If no "class" pair is passed, none is added and "digits" is omitted; among duplicate class
   * pairs only the first survives.
   */
  def toInput(attrs: (String, String)*): NodeSeq = {
    // an existing class attribute gets "digits" and the current message class appended
    val _attrs = attrs.filterNot(_._1 == "class") ++ attrs.find(_._1 == "class").map(attr => ("class", (attr._2.trim + " digits " + getMessageClass.openOr("")).trim))
    // The mask script is built from the rendered input and appended after it.
    val e = HtmlHelpers.form.long(get_?, set(_), _attrs: _*)
    (e :+ HtmlHelpers.form.numberMaskScript(e))
  }
}
