package net.belvetro.liftkit.common

import net.liftweb.common.{Box, Full}
import net.liftweb.http.{S, SHtml}
import net.liftweb.util.Helpers

import scala.xml.{Elem, Node, NodeSeq, Text}
import java.math.MathContext
import java.math.MathContext._

import net.liftweb.http.js.JsCmd
import net.liftweb.http.js.JE.JsRaw
import net.liftweb.http.js.JsCmds.Script
import net.liftweb.http.js.jquery.JqJsCmds.JqOnLoad

trait FormHelpers extends SHtml {

  import S._
  import HtmlHelpers._  // attribute helpers
  import NumberHelpers._
  import Helpers._

  def selectTimes: TimeSelects = TimeSelects()

  /**
   * Create a button that will perform an AJAX post when clicked.
   */
  def ajaxSubmitButton(label: NodeSeq, func: () => JsCmd, attrs: (String, String)*): Elem = {
    val funcName = "z" + Helpers.nextFuncName
    addFunctionMap(funcName, contextFuncBuilder(func))
    attrs.foldLeft(<button type="submit" name={funcName}>{label}</button>)(_ % _) %
      ("onclick" -> ("lift.setUriSuffix('" + funcName + "=_'); return true;"))
  }

  /**
   * Create a button that will perform an AJAX post when clicked.
   */
  def ajaxSubmitButton(label: String, func: () => JsCmd, attrs: List[(String, String)] = Nil): Elem =
    ajaxSubmitButton(Text(label), func, attrs: _*)

  /**
   * Create a button that will perform an AJAX post when clicked.
   */
  def ajaxSubmitButton(label: String, func: () => JsCmd, singleUse_? : Boolean, attrs: List[(String, String)]): Elem = {
    val btn = ajaxSubmitButton(Text(label), func, attrs: _*)
    if (singleUse_?) addCssClass("single-use", btn) else btn
  }

  /**
   * Create an ajax button that when clicked, will call the function <pre>func</pre>. If
   * singleUse_? is true, the class "single-use" is added to the button.
   */
  def ajaxButton(label: NodeSeq, func: () => JsCmd, singleUse_? : Boolean, attrs: List[(String, String)]): Elem = {
    val btn = ajaxButton(label, func, attrs.map(a => a: ElemAttr): _*)
    if (singleUse_?) addCssClass("single-use", btn) else btn
  }

  def decimal(value: BigDecimal, func: BigDecimal => Any, attrs: (String, String)*): Elem =
    decimal(Full(value), func, DECIMAL64, attrs: _*)

  def decimal(value: BigDecimal, func: BigDecimal => Any, mathContext: MathContext, attrs: (String, String)*): Elem =
    decimal(Full(value), func, mathContext, attrs: _*)

  def decimal(value: Box[BigDecimal], func: BigDecimal => Any, mathContext: MathContext, attrs: (String, String)*): Elem =
    formField("text", SFuncHolder((s: String) => asDecimal(s, mathContext).map(func)), attrs: _*) % ("value" -> value.map {
      case bd if bd == BigDecimal(0) => "0"
      case bd => bd.toString
    }.openOr(""))

  def int(value: Int, func: Int => Any, attrs: (String, String)*): Elem =
    int(Full(value), func, attrs: _*)

  def int(value: Box[Int], func: Int => Any, attrs: (String, String)*): Elem =
    formField("text", SFuncHolder((s: String) => asInt(s).map(func)), attrs: _*) % ("value" -> value.map {
      case i if i == 0 => "0"
      case i => i.toString
    }.openOr(""))

  def long(value: Long, func: Long => Any, attrs: (String, String)*): Elem =
    long(Full(value), func, attrs: _*)

  def long(value: Box[Long], func: Long => Any, attrs: (String, String)*): Elem =
    formField("text", SFuncHolder((s: String) => asLong(s).map(func)), attrs: _*) % ("value" -> value.map {
      case l if l == 0 => "0"
      case l => l.toString
    }.openOr(""))

  def numberMaskScript(field: Elem, mask: String = "n"): Node =
    Script(JqOnLoad(
      JsRaw("$(\"input[name=%s]\").inputmask({mask:\"%s\",greedy:false, repeat:15})".format((field \\ "@name").text, mask)).cmd
    ))

  def formField(fieldType: String, func: AFuncHolder, attrs: (String, String)*): Elem = {
    fmapFunc(func)(name =>
      attrs.foldLeft(<input type={fieldType} name={name}/>)(_ % _)
    )
  }

  def sel(opts: Seq[(String, String)], selected: Box[String], attrs: (String, String)*): Elem = {
    attrs.foldLeft(<select>{opts.flatMap {case (value, text) => (<option value={value}>{text}</option>) % selectedAttribute(selected.exists(_ == value))}}</select>)(_ % _)
  }

  def checkbox[T](possible: Seq[T], actual: Seq[T], checked: T => Boolean, func: Seq[T] => Any, attrs: (String, String)*): ChoiceHolder[T] = {
    val len = possible.length
    fmapFunc(LFuncHolder(strl => {
      func(strl.map(toInt).filter(i => i >= 0 && i < len).map(possible(_)))
      true
    })) {
      name =>
        ChoiceHolder(
          (
            for (p <- possible.toList.zipWithIndex) yield {
              ChoiceItem(
                p._1,
                (
                  ((attrs.foldLeft(<input type="checkbox" name={name} value={p._2.toString}/>)(_ % _)) % checkedAttribute(checked(p._1))) ++ {
                    if (p._2 == 0) <input type="hidden" name={name} value="-1"/>
                    else Nil
                  }
                )
              )
            }
          )
        )
    }
  }

  def passwordInputs(onSubmit: AFuncHolder, mask_? : Boolean = true): (Elem, Elem) = {
    val inputType = if (mask_?) "password" else "text"
    fmapFunc(onSubmit) { funcName =>
      (<input type={inputType} name={funcName} value=""/>, <input type={inputType} name={funcName} value=""/>)
    }
  }

}
