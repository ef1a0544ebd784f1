/*
 * Stores a URL in a text-backed mapper field. Every assigned value passes through fix, which trims
 * it and, when it is not a valid URL under any scheme, retries once with the default protocol
 * prepended. Validation reruns that check and reports invalid.url when no accepted form comes out.
 */
package net.belvetro.liftkit.mapper.field

import scala.annotation.tailrec
import scala.xml.Elem
import java.net.URI
import net.liftweb.util.Helpers._
import net.liftweb.common.{Box, Empty, Full}
import net.liftweb.http.S
import net.liftweb.http.SHtml.ElemAttr._
import net.liftweb.http.SHtml.{ElemAttr, text => sHText}
import net.liftweb.mapper.Mapper
import net.liftweb.util.FieldError
import org.apache.commons.validator.routines.UrlValidator
import net.belvetro.liftkit.common.UrlHelpers
import net.belvetro.liftkit.common.UrlHelpers._
import net.belvetro.liftkit.common.StringHelpers._

class MappedUrlField[FieldOwner <: Mapper[FieldOwner]](fieldOwner: FieldOwner) extends MappedTextField[FieldOwner](fieldOwner) {

  def acceptedProtocols: List[String] = List("http", "https")

  def defaultProtocol: Box[String] = Full("http://")

  private def autoAppendDefaultProtocol_?() = defaultProtocol.isDefined

  def asURI: Box[URI] = UrlHelpers.asURI(get)
  /**
   * Query parameters come from the parsed URI, or an empty map when asURI is Empty.
   */
  def params: Map[String, List[String]] = asURI.map(u => u.params).openOr(Map.empty[String, List[String]])
  override def toInput: Elem = {
    toInput("class" -> "text url")
  }
  def toInput(attr: ElemAttr*): Elem = {
    val e = sHText(get, str => {
      // Blank input with a null default is ignored, so the stored value stays as it was.
      if (str == "" && defaultValue == null) ()
      else this.setFromAny(str)
    }, attr: _*)

    if (required_? && validate.nonEmpty) addCssClass(getMessageClass, e) else e
  }

  private def validUrl_?(v: String): List[FieldError] =
    fixUrl(v) match {
      case Full(_) => Nil
      case _ => List(FieldError(this, S ? "invalid.url"))
    }

  private def fixUrl(str: String): Box[String] = {
    var addedProtocol: Box[String] = Empty

    // Accept the URL as given; otherwise, if it isn't valid under any scheme, retry once with the default protocol prepended.
    @tailrec
    def check(u: String): Box[String] = {
      if ((new UrlValidator(acceptedProtocols.toArray, UrlValidator.NO_FRAGMENTS)).isValid(u.trim)) Full(u.trim)
      else if (!(new UrlValidator(UrlValidator.ALLOW_ALL_SCHEMES + UrlValidator.NO_FRAGMENTS)).isValid(u.trim) && autoAppendDefaultProtocol_? && addedProtocol.isEmpty) {
        addedProtocol = defaultProtocol
        check(defaultProtocol.openOr("") + u.trim)
      } else
        Empty
    }

    if (str.box.isEmpty)
      Empty
    else
      check(str)
  }

  /**
   * An unfixable string is kept as typed, so validUrl_? can flag it.
   */
  private def fix(str: String): String = fixUrl(str).openOr(str)

  override def validations = validUrl_? _ :: super.validations
  override def setFilter = fix _ :: super.setFilter
}
