package net.belvetro.liftkit.js

import scala.collection.mutable.ListBuffer
import scala.reflect.runtime.universe.{Type, TypeTag, typeOf}
import scala.xml.{Elem, NodeSeq}

import net.liftweb.http.S
import net.liftweb.http.js.JE._
import net.liftweb.http.js.JsCmds.{Function, Noop, RedirectTo, Script, JsCrVar}
import net.liftweb.http.js.{HtmlFixer, JE, JsCmd, JsExp, JsObj}
import net.liftweb.http.js.jquery.JqJsCmds.JqOnLoad
import net.liftweb.json.JsonAST.JValue
import net.liftweb.util.Helpers._

import net.belvetro.liftkit.common.UrlHelpers._
import net.belvetro.liftkit.routing.RoutingHelpers.locLinkParts

/**
 * Several helper functions that expand on Lift's base JsCmds/JE helpers.
 */
object JsHelpers {

  /**
   * Causes a redirect to the specified url and/or function.
   *
   * @param func function to be executed on redirect
   * @return [[net.liftweb.http.js.JsCmds.RedirectTo]]
   */
  def Refresh(func: () => Any = () => {}): JsCmd =
    S.location.map(l => RedirectTo(locLinkParts(l)._1, () => func())).openOr(Noop)

  /**
   * Causes a redirect to the specified url and/or function.
   *
   * @param params parameters to be added to the current url
   * @return [[net.liftweb.http.js.JsCmds.RedirectTo]]
   */
  def Refresh(params: Map[String, List[String]]): JsCmd = {
    S.location.map(l => {
      val _params = params.foldLeft(List[(String, String)]()) {
        (s, x) => s ::: x._2.map(v => x._1 -> v)
      }
      RedirectTo(locLinkParts(l)._1 + "?" + paramsToUrlParams(_params))
    }).openOr(Noop)
  }

  /**
   * Causes a redirect to the specified url and/or function.
   *
   * @param func function to be executed on redirect
   * @return [[net.liftweb.http.js.JsCmds.RedirectTo]]
   */
  def RefreshWithoutParams(func: () => Any = () => {}): JsCmd = {
    S.location.map(l =>
      RedirectTo(makeAbsolute(locLinkParts(l)._1).withoutParams, () => func())
    ).openOr(Noop)
  }

  /**
   * Causes a redirect to the specified menu's url and/or function.
   *
   * @param locName name of a [[net.liftweb.sitemap.SiteMap]] menu
   * @param func function to be executed on redirect
   * @return [[net.liftweb.http.js.JsCmds.RedirectTo]]
   */
  def RedirectToLoc(locName: String, func: () => Any = () => {}): JsCmd = {
    href(locName).map(RedirectTo(_, () => func())).openOr(Noop)
  }

  /**
   * Wraps a JsExp in an anonymous function closure and jQuery's scope
   * @param exp the exp to be wrapped
   * @return produces "(function($){js;})(jQuery)"
   */
  def anon(exp: JsExp): JsExp = anon_*(exp.toJsCmd)

  /**
   * Wraps a JsCmd in an anonymous function closure and jQuery's scope
   * @param cmd the command to be wrapped
   * @return produces "(function($){js;})(jQuery)"
   */
  def anon(cmd: JsCmd): JsExp = anon_*(cmd.toJsCmd)

  private def anon_*(str: String): JsExp =
    JsRaw("(function($){\n%s;\n})(jQuery)" format str)

  /**
   * Helper func to wrap a JsCmd in a script tag and a jQuery onReady invocation
   */
  def ready(cmd: JsCmd): Elem = <tail>{Script(JqOnLoad(cmd))}</tail>

  /**
   * Converts an Any to a JsExp based on its type
   */
  def anyToJsExp[T : TypeTag](in: T): JsExp =
    anyToJsExp(typeOf[T], in)

  /**
   * Converts an Any to a JsExp based on its type
   */
  def anyToJsExp[T](t: Type, in: T): JsExp =
    in match {
      case b: Boolean => b
      case d: Double => d
      case f: Float => f
      case i: Int => i
      case j: JValue => j
      case l: Long => l
      case n: Num => (n: JValue)
      case s: Str => (s: JValue)
      case s: String => s
      case e: JsExp => e
      case m: scala.collection.Map[_, _] =>
        mapToJsObj(m.asInstanceOf[scala.collection.Map[String, Any]])
      case _ => in.toString
    }

  /**
   * Converts a Map to a JsObj
   */
  def mapToJsObj(in: scala.collection.Map[String, Any]): JsObj =
    JsObj(in.toList.map(kv => (kv._1, anyToJsExp(kv._2))): _*)

  def encJs(ns: NodeSeq) = new JsExp with HtmlFixer {
    def toJsCmd = fixHtmlFunc("inline", ns)(identity)
  }.toJsCmd

}

trait JsHelpers extends JsExp {

  implicit def exp[T : TypeTag](in: T): JsExp = JsHelpers.anyToJsExp(in)
  def exp[T](t: Type, in: T): JsExp = JsHelpers.anyToJsExp(t, in)

  implicit def mapToObj(in: scala.collection.Map[String, Any]): JsObj = JsHelpers.mapToJsObj(in)

  /**
   * Pulls script tags with a src out of the markup; when there are any, they are
   * loaded with $.getScript and the fixed-up html's js runs once all have loaded.
   */
  def fixHtmlWithScripts(ns: NodeSeq,
                         calc: (String, Seq[JsCmd]) => String): String = {
    S.session.map(s => {
      val scriptsToLoad = ListBuffer.empty[String]
      val scrubbed = "script" #> ((s2: NodeSeq) => {
        (for {
          elem <- s2.headOption
          src <- elem.attribute("src")
        } yield {
          scriptsToLoad += src.text
          NodeSeq.Empty
        }) getOrElse(s2)
      }) apply(ns)

      val (str, cmds) = fixHtmlAndJs("inline", scrubbed)

      val htmlString = calc(str, cmds)

      if (scriptsToLoad.nonEmpty) {

        val onScriptLoaded: JsExp = AnonFunc(JsRaw(
          "numScripts--; if(!numScripts) { onScriptsLoaded(); }"
        ).cmd)

        JsRaw("(function($){%s})(jQuery)" format(
          (
            JsCrVar("numScripts", scriptsToLoad.length: JsExp) &
              Function("onScriptsLoaded", List[String](), JsRaw(htmlString).cmd) &
              scriptsToLoad.foldLeft[JsCmd](Noop){
                (scripts, script) => scripts & JE.Call("$.getScript", script: JsExp, onScriptLoaded).cmd
              }
            ).toJsCmd
          )).toJsCmd
      } else {
        htmlString
      }
    }) openOr Noop.toJsCmd
  }

}
