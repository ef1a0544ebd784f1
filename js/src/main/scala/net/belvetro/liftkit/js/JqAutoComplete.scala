package net.belvetro.liftkit.js

import scala.collection.mutable.{Map => MutMap}
import scala.xml.Group

import _root_.net.belvetro.liftkit.common.UrlHelpers
import _root_.net.liftweb.common.Box
import _root_.net.liftweb.http.{JsonResponse, LiftResponse, LiftRules, S, SHtml}
import _root_.net.liftweb.http.js.{JsCmd, JsExp, JsObj}
import _root_.net.liftweb.http.js.JE.{AnonFunc, JsObj, JsRaw, Num, Str}
import _root_.net.liftweb.http.js.JsCmds.{Noop, Script, jsExpToJsCmd}
import _root_.net.liftweb.http.js.jquery.JqJsCmds.JqOnLoad
import _root_.net.liftweb.json.JsonAST.{JObject, JString, JValue}
import _root_.net.liftweb.util.Helpers
import Helpers.{pairToUnprefixed, nextFuncName}

object JqAutoComplete {
  def apply(initial: Box[JObject],
            onSearch: (String, Int) => JValue,
            onSubmit: (String, Box[String]) => Any,
            onSelect: String => JsCmd): JqAutoComplete =
    new JqAutoComplete(initial, onSearch, onSubmit, onSelect)

  trait OptionFunc extends JsExp {
    def func: String => AnonFunc
    def toJsCmd(inputId: String): String = func(inputId).toJsCmd
    def toJsCmd: String = "function(){}"
  }

  case class OnOpen(func: String => AnonFunc) extends OptionFunc

  object MatchWidth extends OnOpen(inputId =>
    AnonFunc(JsRaw("""var $this = $(this); $this.autocomplete("widget").css("width", $this.outerWidth())""").cmd)
  )
}

class JqAutoComplete(initial: Box[JObject],
                     onSearch: (String, Int) => JValue,
                     onSubmit: (String, Box[String]) => Any,
                     onSelect: String => JsCmd,
                     props: (String, String, String) = ("value", "label", "display")) {

  import JqAutoComplete._

  var limit: Int = 10

  private val _attrs: MutMap[String, String] = MutMap()
  private var _options: MutMap[String, JsExp] = MutMap(
    "minLength" -> Num(0)
  )
  private var _optionsFuncs: MutMap[String, OptionFunc] = MutMap.empty
  private var _params: MutMap[String, String] = MutMap()

  def focus(inputId: String, hiddenId: String): AnonFunc = {
    AnonFunc("event, ui", JsRaw("""$("#%s").val(ui.item.%s); return false""".format(inputId, props._2)).cmd)
  }

  def select(inputId: String, hiddenId: String, doAlso: String => JsCmd): AnonFunc = {
    val doSomethingOnTheServer = SHtml.jsonCall(JsRaw("ui.item.%s".format(props._1)), (value: JValue) =>
      value match {
        case JString(str) => doAlso(str)
        case _ => Noop
      })

    AnonFunc("event, ui",
             JsRaw("""var $i = $("#%s").val(ui.item.%s), $h = $("#%s").val(ui.item.%s); %s; return false"""
                          .format(inputId, props._2, hiddenId, props._1, doSomethingOnTheServer._2.toJsCmd)).cmd)
  }

  def renderItem(inputId: String, hiddenId: String): AnonFunc = {
    AnonFunc("ul, item",
      JsRaw("""return $("<li/>").data("item.autocomplete", item).append("<a>"+item.%s+"</a>").appendTo(ul)"""
                .format(props._3)).cmd)
  }

  private def ajaxUrl(funcName: String) =
    S.encodeURL(S.contextPath+"/"+LiftRules.liftContextRelativePath+"/ajax?"+funcName+"=_"+
                        UrlHelpers.buildQueryString(_params.toSeq: _*).map("&"+_).openOr(""))

  /**
   * Add an attribute to the text input element
   */
  def attr(attributeName: String, attributeValue: String): JqAutoComplete = {
    _attrs += (attributeName -> attributeValue)
    this
  }

  /**
   * Add multiple attributes to the text input element
   */
  def attrs(a: (String, String)*): JqAutoComplete = {
    _attrs ++= a
    this
  }

  private def attributes = _attrs.toList

  /**
   * Set an option that corresponds to the Autocomplete config options,
   * like delay, minLength, etc.
   */
  def opt(key: String, value: JsExp): JqAutoComplete = {
    value match {
      // "limit" is handed to onSearch instead of the widget
      case n: Num if key == "limit" =>
        limit = n.n.intValue()
      case oFunc: OptionFunc =>
        _optionsFuncs += (key -> oFunc)
      case _ =>
        _options += (key -> value)
    }
    this
  }

  /**
   * Set multiple options at once
   */
  def opts(_options: (String, JsExp)*): JqAutoComplete = {
    _options foreach (o => opt(o._1, o._2))
    this
  }

  private def options(inputId: String): JsObj = {
    JsObj(_options.toList: _*) +*
      JsObj(_optionsFuncs.map(f => (f._1, f._2.func(inputId))).toList: _*)
  }

  /**
   * Add optional GET params that will be sent to the server on each request (in addition to the "term" param)
   */
  def params(p: (String, String)*): JqAutoComplete = {
    _params ++= p
    this
  }

  def element: (String, String, xml.Node) = {

    val f: String => LiftResponse = ignore => {
      JsonResponse(onSearch(S.param("term") openOr "", limit))
    }

    S.fmapFunc(S.SFuncHolder(f)) {
      func =>
        val id = nextFuncName
        S.fmapFunc(S.SFuncHolder(str => onSubmit(S.param(id) openOr "", Helpers.emptyForBlank(str)))) {
          hidden => {

            val opts = JsObj(
              "source" -> Str(ajaxUrl(func)),
              "focus" -> focus(id, hidden),
              "select" -> select(id, hidden, onSelect)
            ) +* options(id)

            val ac = JsRaw("""var $ac = $("#%s").autocomplete(%s).data("ac-hidden", "%s");
                             |function acOnInput(){
                             | if ($ac.val() != $ac.data("prev")) { $("#%s").val(""); }
                             | $ac.data("prev", $ac.val());
                             |}
                             |$ac.data("prev",$ac.val())
                             |  .on("input", function(e){ $ac.unbind("keypress.my"); acOnInput() })
                             |  .on("keypress.my", function(e){ acOnInput() });
                             |$ac.data("uiAutocomplete")._renderItem = %s""".stripMargin
                  .format(id, opts.toJsCmd, hidden, hidden, renderItem(id, hidden).toJsCmd))

            val (label, value) = initial.map(_.values).flatMap (i =>
              i.get(props._2).map(_.toString).flatMap(l=> i.get(props._1).map(_.toString).map( v => (l,v)))
            ) openOr ("","")

            // text input showing the label; attributes added via attr/attrs override these
            val textInput = attributes.foldLeft(<input type="text" id={id} name={id} value={label} />)(_ % _)

            // hidden input holding the selected value
            val hiddenInput = <input type="hidden" name={hidden} id={hidden} value={value}/>


            (id, hidden, Group(
              textInput :+
              hiddenInput :+
              Script(new JqOnLoad(ac))
            ))
          }
        }
    }
  }
}
