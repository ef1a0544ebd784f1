package net.belvetro.liftkit.js

import scala.xml._

abstract class TemplatedAjaxTooltip(selector: String, title: String)
  extends AjaxTooltip(selector: String) with TemplatedTooltip {
  protected def render: NodeSeq => NodeSeq
  /**
   * The template is loaded on each call; if missing, render receives an empty NodeSeq.
   */
  protected def contentFunc: NodeSeq = render(html)
}
