package net.belvetro.liftkit.js

import net.liftweb.common.{Box, Empty, Full}
import net.liftweb.http.js.JE.JsRaw
import net.liftweb.http.js.JsCmds.Script
import net.liftweb.http.js.jquery.JqJsCmds.JqOnLoad
import net.liftweb.http.js.{JE, JsCmd, JsCmds, JsExp, JsObj}
import net.liftweb.http.{JsonResponse, LiftResponse, LiftRules, S, SHtml}
import net.liftweb.json.JsonAST._
import net.liftweb.util.Helpers
import net.liftweb.util.Helpers.nextFuncName

import scala.collection.mutable.{Map => MutableMap}
import scala.reflect.runtime.universe.{TypeTag, typeOf}
import scala.xml.{Elem, NodeSeq}

object AjaxSelect {
  def apply[S: TypeTag](placeholder: Box[String], selected: S, onSearch: (String, Int) => JValue, onSubmit: String => Unit, onSelect: Box[Any => JsCmd] = Empty): AjaxSelect[S] =
    new AjaxSelect(placeholder, selected, onSearch, onSubmit, onSelect)
}

class AjaxSelect[S: TypeTag](placeholder: Box[String], selected: S, onSearch: (String, Int) => JValue, onSubmit: String => Unit, onSelect: Box[Any => JsCmd]) {

  val onSearchFunc: String => LiftResponse = (ignore: String) => JsonResponse {
    this.onSearch(S.param("term").openOr(""), this.limit)
  }

  /**
   * Utility function to generate a URL for the given server function
   */
  def ajaxUrl(funcName: String) =
    S.encodeURL(S.contextPath + "/" + LiftRules.liftContextRelativePath + "/ajax?" + funcName + "=foo")

  /**
    * Default select limit
    * @return limit
    */
  def limit: Int = 15

  /**
   * Additional JavaScript options
   */
  private var _options: MutableMap[String, JsExp] = MutableMap("delay" -> JE.Num(500), "minLength" -> JE.Num(3))

  def opt(key: String, value: JsExp): AjaxSelect[S] = {
    _options += (key -> value)
    this
  }

  def opts(_options: (String, JsExp)*): AjaxSelect[S] = {
    _options.foreach(kv => this.opt(kv._1, kv._2))
    this
  }

  private def options: JsObj = JE.JsObj(this._options.toList: _*)

  /**
   * Additional HTML attributes
   */
  private val _attrs: MutableMap[String, String] = MutableMap()

  private val _dataPlaceholder = this.placeholder.map(p => ("data-placeholder", p)).toList

  def attr(attributeName: String, attributeValue: String): AjaxSelect[S] = {
    _attrs += (attributeName -> attributeValue)
    this
  }

  private def attributes: List[(String, String)] = {
    val _attributes = (this._attrs.toList ::: this._dataPlaceholder) :+ ("tabindex", "0")

    if (this.selected.isInstanceOf[List[_]]) { // add multiple attribute
      _attributes :+ ("multiple", "multiple")
    } else _attributes
  }

  private val selectedValue: String = {
    if(typeOf[S] =:= typeOf[Full[(String, String)]]) {
      this.selected.asInstanceOf[Full[(String, String)]].openOrThrowException("already type checked")._1
    } else if(typeOf[S] =:= typeOf[List[(String, String)]]) {
      this.selected.asInstanceOf[List[(String, String)]].map(_._1).mkString(",")
    } else ""
  }

  def change(inputId: String, hiddenId: String): JE.AnonFunc = {
    val doSomethingOnTheServer =
      SHtml.jsonCall(JsRaw("currentValue"), (args: JValue) => {
        this.onSelect.map {
          onSelectFunc: (Any => JsCmd) => args match {
            case JString(s) => onSelectFunc(s)
            case JArray(lst) => onSelectFunc(lst.flatMap {
              case JString(str) => Full(str)
              case _ => Empty
            })
            case _ => onSelectFunc(Empty)
          }
        }.openOr(JsCmds.Noop)
      })

    JE.AnonFunc("currentValue", JsRaw(
      """$("#%s").val($("#%s").val()); %s; return false""".format(
        hiddenId,
        inputId,
        (if (this.onSelect.isDefined) doSomethingOnTheServer._2.toJsCmd else "")
      )
    ).cmd)
  }

  def element: scala.xml.Elem = {
    S.fmapFunc(S.SFuncHolder(this.onSearchFunc)) {
      func =>
        val id = nextFuncName
        S.fmapFunc(S.SFuncHolder(this.onSubmit)) {
          hidden =>
            val opts: JsObj = JE.JsObj(
              "url" -> JE.Str(this.ajaxUrl(func)),
              "change" -> this.change(id, hidden)
            ) +* options

            val chosen: JsCmd = JsRaw("""$("#%s").ajaxChosen(%s)""".format(id, opts.toJsCmd)).cmd

            <span>{
              attributes.foldLeft[Elem](<select id={id} name={id}>{
                selectedOptions +:
                  (if (attributes.exists(kv => kv._1 == "data-placeholder")) <option></option> // add blank option
                  else NodeSeq.Empty)
              }</select>)((elem, kv) => elem % Helpers.pairToUnprefixed(kv)) :+
                <input type="hidden" id={hidden} name={hidden} value={selectedValue}/> :+
                <tail>{
                  Script(
                    JqOnLoad(
                      chosen &
                        JsRaw("$('label[for=%s]')".format(id)).cmd
                    )
                  )
                }</tail>
            }</span>
        }
    }
  }

  val selectedOptions: NodeSeq = {
    if (typeOf[S] =:= typeOf[Full[(String, String)]]) {
      optionElem(this.selected.asInstanceOf[Full[(String, String)]].openOrThrowException("type checked"))
    } else if (typeOf[S] <:< typeOf[List[_]] && this.selected.asInstanceOf[List[(String, String)]].nonEmpty) {
      (this.selected.asInstanceOf[List[(String, String)]].map(optionElem(_)).reduceLeft[NodeSeq](_ :+ _)): NodeSeq
    } else if (typeOf[S] <:< typeOf[List[_]]) {
      NodeSeq.Empty
    } else <option></option>
  }

  private def optionElem(kv: (String, String)): Elem =
    <option value={kv._1} selected="selected">{kv._2}</option>
}
