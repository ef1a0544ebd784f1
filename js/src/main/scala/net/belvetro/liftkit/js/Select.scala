package net.belvetro.liftkit.js

import net.belvetro.liftkit.common.HtmlHelpers._
import net.liftweb.common.{Box, Empty, Full}
import net.liftweb.http.S.SFuncHolder
import net.liftweb.http.{S, SHtml}
import net.liftweb.http.js.JE._
import net.liftweb.http.js.JsCmds.Script
import net.liftweb.http.js.jquery.JqJsCmds.JqOnLoad
import net.liftweb.http.js.{JsCmds, JsExp, JsObj, JsCmd}
import net.liftweb.json.JsonAST.{JArray, JString, JValue}
import net.liftweb.util.Helpers._
import scala.reflect.runtime.universe._
import xml.{Elem, Group}

class Select[S : TypeTag] (
  placeholder: Box[String],
  values: Seq[(String, String)],
  selected: S,
  onSubmit: String => Unit,
  onSelect: Box[Any => JsCmd] = Empty
) {

  // chosen options
  private var _options: scala.collection.mutable.Map[String, JsExp] =
    scala.collection.mutable.Map(
      "delay" -> Num(500),
      "minLength" -> Num(3)
    )

  def opt(key: String, value: JsExp) = {
    if (key == "nosearch" && value == JsTrue)
      _options += ("disable_search_threshold" -> Num(values.length + 1))
    else
      _options += (key -> value)

    this
  }

  private def options = JsObj(_options.toList: _*)

  // html attributes
  private val _attrs: scala.collection.mutable.Map[String, String] =
    scala.collection.mutable.Map[String, String]()

  def attr(attributeName: String, attributeValue: String) = {
    _attrs += (attributeName -> attributeValue)
    this
  }

  def attrs(_attributes: (String, String)*) = {
    _attrs ++= _attributes
    this
  }

  // a List selection type makes the select accept multiple values
  private def attributes =
    (_attrs.toList ::: _dataPlaceholder) :+ ("tabindex" -> "0") match {
      case a if typeOf[S] =:= typeOf[List[(String, String)]] => a :+ ("multiple" -> "multiple")
      case a => a
    }

  def change = {
    val onServer = SHtml.jsonCall(new JsRaw("$(this).val()"), (jsonArgs: JValue) => {
      onSelect map { onSelectFunc =>
        jsonArgs match {
          case JString(p) =>
            onSelectFunc(p)
          case JArray(lst: List[JString]) =>
            onSelectFunc(
              lst flatMap { js =>
                js match {
                  case JString(p) => Full(p)
                  case _ => Empty
                }
              }
            )
          case _ =>
            onSelectFunc(Empty)
        }
      } openOr JsCmds.Noop
    })
    if (onSelect.isDefined) JsRaw("%s; return false".format(onServer._2.toJsCmd)).cmd
    else JsCmds.Noop
  }

  // html
  private val _dataPlaceholder: List[(String, String)] = placeholder.map(p => ("data-placeholder", p)).toList
  val selectedOptions: Seq[Elem] = {
    (placeholder map (_ => <option></option>) toSeq) ++
    (values map { v =>
      selected match {
        case Full(s: String) if s == v._1 => <option value={v._1}>{v._2}</option> % selectedAttribute(true)
        case _ => <option value={v._1}>{v._2}</option>
      }
    })
  }

  def element = {
    val s =
      S.fmapFunc(SFuncHolder(onSubmit)) { name =>
        attributes.:+(("onchange", change.toJsCmd)).foldLeft(<select id={name} name={name}>{selectedOptions}</select>) { (elem, attr) =>
          elem % attr
        }
      }
    new xml.Group(
      s :+ Script(
        JqOnLoad(JsRaw(
          """$("select[name='%s']").chosen(%s)""".format((s \\ "@name").text, options.toJsCmd)
        ).cmd)
      )
    )
  }
}

object Select {
  def apply(placeholder: Box[String], values: Seq[(String, String)], selected: Box[String], onSubmit: String => Unit, onSelect: Box[Any => JsCmd] = Empty) =
    new Select(placeholder, values, selected, onSubmit, onSelect)
}
