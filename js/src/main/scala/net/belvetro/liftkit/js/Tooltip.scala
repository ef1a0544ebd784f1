/*
 * The case class adds above-target position and tip-size defaults to TT's, and the companion
 * builders set content from markup, from a title plus markup, or from arbitrary options.
 */
package net.belvetro.liftkit.js

import net.liftweb.http.js.JE.{JsObj, Num, Str}
import net.liftweb.util.Html5

import scala.xml.{Group, NodeSeq}

case class Tooltip(selector: String) extends TT {
  /**
   * Defaults:
   *   position my bottom center at top center of target
   *   styling
   */
  opts("position" -> Map("my" -> "bottom center", "at" -> "top center"),
      "style" -> Map("tip" -> JsObj("width" -> Num(8), "height" -> Num(5))))
}

object Tooltip {
  def apply(selector: String, ns: NodeSeq): Tooltip = {
    val tt = new Tooltip(selector)
    tt.opt("content", Map("text" -> Html5.toString(Group(ns))))
    tt
  }

  def apply(selector: String, title: String, content: NodeSeq): Tooltip = {
    val tt = apply(selector, content)
    // Content was stored by opt with type Any, so this map replaces it instead of merging, which
    // is why text is set again here.
    tt.opts("content" -> Map("title" -> JsObj("text" -> Str(title)), "text" -> Html5.toString(Group(content))))
    tt
  }

  def apply(selector: String, options: (String, Any)*): Tooltip = {
    val tt = new Tooltip(selector)
    tt.opts(options:_*)
    tt
  }
}
