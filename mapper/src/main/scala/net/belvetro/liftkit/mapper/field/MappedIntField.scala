package net.belvetro.liftkit.mapper.field

/*
 *
 * Extends MappedInt field with minimum value validation helper
 *
 */
import net.belvetro.liftkit.common.HtmlHelpers
import net.liftweb.mapper._
import net.liftweb.util.FieldError
import xml._

class MappedIntField[FieldOwner <: Mapper[FieldOwner]](fieldOwner: FieldOwner)
  extends MappedInt(fieldOwner)
  with Validatable[Int, FieldOwner]
  with HtmlHelpers
{
  /**
   * Zero counts as too small: only values of 1 or more pass.
   */
  def valMin(msg: String)(v: Int): List[FieldError] =
    if(v <= 0) List(FieldError(this, Text(msg))) else Nil

  /*
   * Render this field as an HTML input field.
   * Also attach a number mask script to the input.
   */
  def toInput: NodeSeq = toInput("class" -> "text")

  def toInput(attrs: (String, String)*): NodeSeq = {
    // Only a supplied class attribute is extended, e.g. "text" with no message class becomes "text
    // digits".
    val allAttrs = attrs.filterNot(_._1 == "class") ++
      attrs.find(_._1 == "class").map(attr => ("class", (attr._2.trim + " digits " + (getMessageClass openOr "")).trim))
    val e = HtmlHelpers.form.int(this.get_?, (value: Int) => this.set(value), allAttrs : _*)
    e :+ HtmlHelpers.form.numberMaskScript(e)
  }
}
