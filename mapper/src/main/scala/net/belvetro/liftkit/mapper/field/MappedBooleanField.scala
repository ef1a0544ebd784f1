/*
 * Renders a boolean mapped field as an HTML checkbox; the shorter overloads pass through to the
 * one taking a submit callback, which folds every "class" pair and any message class into one
 * class attribute and stores the submitted value in the field before running the callback.
 */
package net.belvetro.liftkit.mapper.field

import net.liftweb.common.{Empty, Full}
import net.liftweb.http.SHtml
import net.liftweb.mapper.{Mapper, MappedBoolean}
import net.liftweb.util.HtmlHelpers
import net.liftweb.util.Helpers._
import xml._

abstract class MappedBooleanField[FieldOwner <: Mapper[FieldOwner]](fieldOwner: FieldOwner)
  extends MappedBoolean[FieldOwner](fieldOwner) with Validatable[Boolean, FieldOwner] with HtmlHelpers {
  self =>

  def toCheckbox: NodeSeq =
    toCheckbox("class" -> "checkbox")

  def toCheckbox(attr: (String, String)*): NodeSeq =
    toCheckbox(s => (), attr)

  def toCheckbox(onSubmit: Boolean => Any, attr: Seq[(String, String)] = Seq.empty): NodeSeq = {
    var cssClass = getMessageClass openOr ""

    val attrs = attr.flatMap {
      // "class" entries are merged into a single class attribute below
      case (s, clazz) if s == "class" =>
        // With message class "error" and ("class", " big "), the result is "error big".
        cssClass += " " + clazz.trim
        Empty
      case pair => Full(SHtml.ElemAttr.pairToBasic(pair))
    } :+ SHtml.ElemAttr.pairToBasic("class" -> cssClass.trim)

    // The field is set before onSubmit, so the callback sees the new value.
    SHtml.checkbox(get, v => { self(v) ; onSubmit(v) }, attrs : _*)
  }
}
