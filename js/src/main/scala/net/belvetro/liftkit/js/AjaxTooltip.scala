package net.belvetro.liftkit.js

import net.liftweb.common.Full
import net.liftweb.http.{LiftRules, S, XhtmlResponse}
import net.liftweb.http.js.JE.{JsObj, JsRaw, Num, Str}

import scala.xml.{Group, NodeSeq}

/**
 * Build this during a Lift request, because the contentUrl initializer registers a function with S
 * as soon as the object is constructed.
 */
abstract class AjaxTooltip(val selector: String) extends TT {
  // URL of a registered function that renders contentFunc as the tooltip body
  private val contentUrl = S.fmapFunc(S.NFuncHolder(() => XhtmlResponse(Group(contentFunc), Full("text/html"), Nil, Nil, 200, false)))(func =>
    S.encodeURL(S.contextPath + "/" + LiftRules.liftContextRelativePath + "/ajax?" + func + "=_"))

  /**
   * Defaults:
   *   show delayed 0.8 seconds, solo
   *   hide delayed 0.8 seconds, fixed
   *   position my top center at bottom center of target in viewport
   *   styling
   *   content loaded via ajax
   */
  opts("show" -> Map("delay" -> 800, "solo" -> true),
      "hide" -> Map("delay" -> 800, "fixed" -> true),
      "position" -> Map("my" -> "top center", "at" -> "bottom center", "viewport" -> JsRaw("$(window)")),
      "style" -> Map("tip" -> JsObj("width" -> Num(8), "height" -> Num(5))),
      "content" -> Map("text" -> "Loading...", "ajax" -> JsObj("url" -> Str(contentUrl), "type" -> Str("GET"))))

  /**
   * This is evaluated on each GET of contentUrl, not at construction, so the body reflects state
   * at request time.
   */
  protected def contentFunc: NodeSeq
}

object AjaxTooltip {
  /**
   * _contentFunc is by-name, so every content request re-evaluates it.
   */
  def apply(selector: String, title: String)(_contentFunc: => NodeSeq): AjaxTooltip = {
    val tt = new AjaxTooltip(selector) {
      def contentFunc: NodeSeq = _contentFunc
    }
    tt.opts("content" -> Map("title" -> Map("text" -> title, "button" -> true)))
    tt
  }
}
