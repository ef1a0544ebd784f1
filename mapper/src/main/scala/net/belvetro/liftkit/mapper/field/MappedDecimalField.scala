/*
 * A decimal Mapper field that renders as a masked numeric text input. setIt writes through
 * real_i_set_! only when the value changes, first raising a private dirty flag. toInput builds a
 * decimal form field bound to setFromAny and appends a number-mask script for it.
 */
package net.belvetro.liftkit.mapper.field

import java.math.MathContext

import net.belvetro.liftkit.common.HtmlHelpers
import net.liftweb.mapper._

import scala.xml.NodeSeq

class MappedDecimalField[FieldOwner <: Mapper[FieldOwner]](fieldOwner: FieldOwner, mathContext: MathContext = MathContext.DECIMAL64,
                                                            s: Int = 2)
  extends MappedDecimal[FieldOwner](fieldOwner, mathContext, s) with Validatable[BigDecimal, FieldOwner] with HtmlHelpers {

  def setIt(value: BigDecimal) = {
    // An equal value returns the current value without setting the dirty flag or calling the
    // setter.
    if (i_is_! != value) {
      this.isDirty_?(true)
      this.real_i_set_!(value)
    }
    else i_is_!
  }

  private var isDirty_? = false
  private def isDirty_?(d: Boolean): Unit = this.isDirty_? = d

  def inputMask = "n"

  def toInput: NodeSeq = toInput("class" -> "text")

  def toInput(attrs: (String, String)*): NodeSeq = {
    // Only an existing class attribute is rewritten: ("class", "text") becomes "text digits", plus
    // any message class. Without a class attribute, no class is added.
    val _attrs = attrs
      .filterNot(_._1 == "class") ++
      attrs.find(_._1 == "class").map(attr => ("class", (attr._2.trim + " digits " + getMessageClass.openOr( "")).trim))

    val e = HtmlHelpers.form.decimal(get_?, setFromAny(_), context, _attrs: _*)
    //append the script to the generated text field
    e :+ HtmlHelpers.form.numberMaskScript(e, inputMask)
  }

}
