/*
 * Tooltip content is the subclass's render transform applied to the loaded template HTML,
 * recomputed on each contentFunc call.
 */
package net.belvetro.liftkit.js

import scala.xml._

abstract class TemplatedAjaxTooltip(selector: String, title: String)
  extends AjaxTooltip(selector) with TemplatedTooltip {
  protected def render: NodeSeq => NodeSeq
  opts("content" -> Map("title" -> Map("text" -> title, "button" -> true)))
  protected def contentFunc: NodeSeq = render(html)
}
