/*
 * Reads element attributes as Lift Boxes, builds boolean attributes only when true, emits repeated
 * non-breaking spaces and loads lenient HTML through a TagSoup SAX parser. An implicit conversion
 * wraps any Node in SuperNode, whose attr delegates back to these helpers.
 */
package net.belvetro.liftkit.common

import net.liftweb.common.Box
import org.ccil.cowan.tagsoup.jaxp.SAXFactoryImpl
import scala.xml._
import scala.xml.factory.XMLLoader

object HtmlHelpers extends HtmlHelpers {

}

trait HtmlHelpers {

  def attr(n: Node, name: String): Box[String] =
    // An absent attribute gives an empty Box; otherwise the text of its first value.
    n.attribute(name).flatMap(_.headOption.map(_.text))

  def toggle(attribute: String, b: Boolean): MetaData =
    // toggle("checked", true) yields checked="checked"; false yields Null, which adds no
    // attribute.
    if (b) new UnprefixedAttribute(attribute, attribute, Null) else Null

  def selectedAttribute(b: Boolean): MetaData = toggle("selected", b)

  def checkedAttribute(b: Boolean): MetaData = toggle("checked", b)

  def nbsp(n: Int = 1): Unparsed = Unparsed(("&nbsp;" * n))

  private val saxFactory = new SAXFactoryImpl() // be sure to cache an instance of the factory

  /**
   * Each call gets a fresh parser from the one shared factory.
   */
  def tagsoup: XMLLoader[Elem] = XML.withSAXParser(saxFactory.newSAXParser())

  object form    extends FormHelpers

  implicit def nodeToSuperNode(n: Node): SuperNode = new SuperNode(n)(this)

}

private[common] class SuperNode(node: Node)(implicit htmlHelpers: HtmlHelpers) {
  /**
   * The search also covers descendants, so their matches are joined; no match gives "".
   */
  def name: String = (node \\ "@name").text
  def id: String = (node \\ "@id").text
  /**
   * data("id") looks up data-id on this node or its descendants and takes the first match.
   */
  def data(dataName: String): Box[String] = (node \\ ("@data-" + dataName)).headOption.map(_.text)
  def attr(attributeName: String): Box[String] = htmlHelpers.attr(node, attributeName)
}
