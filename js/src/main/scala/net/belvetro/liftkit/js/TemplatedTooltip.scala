/*
 * Loads template markup by path, yielding empty markup whenever the lookup finds nothing.
 */
package net.belvetro.liftkit.js

import net.liftweb.http._

import scala.xml._

trait TemplatedTooltip {
  protected def template: List[String]
  protected def html: NodeSeq = Templates(template).openOr(NodeSeq.Empty)
}
