/*
 * Builds, reads and rewrites URLs for a Lift web app. UrlHelpers turns SiteMap locations into link
 * text, parses query strings into a map from each name to its values and writes them back, and
 * makes relative URIs absolute against a base URL taken from the host.name and host.port Props.
 * UrlHelperImplicits converts strings, URIs and boxes into SuperURI. SuperURI wraps a mutable URI:
 * its lookups reparse the query on each call, and its edits replace the held URI, with several
 * calling domain.reset so the cached domain name follows the new host.
 */
package net.belvetro.liftkit.common

import java.net.URI

import com.google.common.net.InternetDomainName
import net.liftweb.common._
import net.liftweb.http.S
import net.liftweb.sitemap.{Loc, SiteMap}
import net.liftweb.util.Props
import net.liftweb.util.Helpers._
import org.apache.http.client.utils.URLEncodedUtils

import StringHelpers.string2Str

import scala.collection.JavaConversions._

object UrlHelpers extends UrlHelpers with UrlHelperImplicits

trait UrlHelpers {
  /**
   * Lazy, so each Prop is read once on first use and later Props changes are not seen.
   */
  lazy val host = emptyForBlank(Props.get("host.name") openOr "")
  lazy val port = emptyForBlank(Props.get("host.port") openOr "")

  // Type alias for query params, each name mapped to its values
  type Params = Map[String, List[String]]

  // these are to get href for Lift-managed pages
  def href(locName: String, absolute_? : Boolean = false, https_? : Boolean = false): Box[String] = {
    // Empty when no location by that name is found and passes its test, or it has no default link;
    // only a found link is made absolute.
    val h = SiteMap.findAndTestLoc(locName) flatMap { loc => loc.createDefaultLink map { _.text } }
    if (absolute_?) h map { u => makeAbsolute(u, https_?) } else h
  }

  /**
   * Falls back to "/" when the location cannot build a default link.
   */
  def href(loc: Loc[_]): String = loc.createDefaultLink.getOrElse(scala.xml.Text("/")).text

  def href(loc: Loc[_], absolute_? : Boolean): String = href(loc, absolute_?, false)

  def href(loc: Loc[_], absolute_? : Boolean, https_? : Boolean): String = {
    val h = href(loc)
    if (absolute_?) makeAbsolute(h, https_?) else h
  }

  // this is for getting the current page's URI
  def href: Box[String] = S.location flatMap { loc => loc.createDefaultLink map { _.text } }

  /**
    * Extract the query paramaters from a URI
    */
  def params(uri: Box[URI]): Params = uri map { params(_) } openOr Map.empty[String, List[String]]

  /**
    * Extract the query paramaters from a URI
    */
  def params(uri: URI): Params = {
    (URLEncodedUtils.parse(uri, "UTF-8") map { p =>
      // The parser gives a null value for a bare name, so "?a&b=2" yields a -> List("") and b ->
      // List("2").
      val v = p.getValue
      (p.getName, if (v == null) "" else v)
    }).toList.groupBy(_._1).map { p => (p._1, p._2.map(_._2)) }
  }

  /**
    * Extract the query paramaters from a URI
    */
  def params(uriString: String, encoded_? : Boolean = false): Params = {
    // Only text after the first "?" and before the first "#" counts, so "/p?a=1&b=x=y#top" gives
    // the query "a=1&b=x=y"; an empty query becomes Empty and the result is an empty map.
    val firstIndex = uriString.indexOf("?")
    var queryString: Box[String] = if (firstIndex != -1 && uriString.length >= firstIndex + 1) {
      var _qs = uriString.splitAt(firstIndex + 1)._2
      val hashIndex = _qs.indexOf("#")
      if (hashIndex >= 0) {
        _qs = _qs.substring(0, hashIndex)
      }
      if (_qs != "") Full(_qs) else Empty
    } else {
      Empty
    }

    val list =
      for {
        qs <- queryString.toList
        nameVal <- qs.split("&").toList
        (name, value) <- nameVal.split("=", -1).toList match {
          case Nil => Empty
          // a value that contained "=" was split apart, so join it back together
          case n :: v :: rest if rest.nonEmpty =>
            // For example "b=x=y" splits to List("b", "x", "y") and is rejoined to ("b", "x=y").
            Full((n, (v.box openOr "") + "=" + rest.map(_.box openOr "").mkString("=")))
          case n :: v :: Nil => Full((n, v.box openOr ""))
          case n :: _ => Full((n, ""))
        }
      } yield {
        // Decoding comes after splitting, so an encoded "%26" or "%3D" inside a value does not
        // split it.
        if (encoded_?) (urlDecode(name), urlDecode(value))
        else (name, value)
      }

    // Repeated names keep their values in query order, e.g. "a=1&a=2" gives a -> List("1", "2").
    list.groupBy(_._1).map { p => (p._1, p._2.map(_._2)) }
  }

  /**
    * Build a query string from the provided **Params**.
    */
  def buildQueryString(_params: Params): Box[String] = {
    // Each value becomes its own encoded pair, so Map("q" -> List("a b", "c")) gives "q=a+b&q=c";
    // a name with no values yields nothing.
    val explodedParams =
      for {
        (paramName, paramValues) <- _params.toList
        paramValue <- paramValues
      } yield {
        (urlEncode(paramName), urlEncode(paramValue))
      }

    if (explodedParams.nonEmpty)
      Full(explodedParams map { kv => kv._1 + "=" + kv._2 } mkString "&")
    else
      Empty
  }

  /**
    * Build a query string from the provided key-/value-pairs.
    */
  def buildQueryString(_params: (String, String)*): Box[String] = buildQueryString(_params.groupBy(_._1).map {
    // Pairs sharing a key are merged into one list before encoding.
    case (k, v) => k -> v.map(_._2).toList
  })

  /**
    * Encodes the query string of the provided URI String
    */
  def encodeQueryString(uriString: String): String = {
    // params is called with encoded_? false, so names and values are taken as raw text and encoded
    // once when the query is rebuilt.
    val hostAndPath = uriString.indexOf("?") match {
      case idx if idx < 0 => uriString.takeWhile(_ != '#')
      case idx => uriString.substring(0, idx)
    }

    // The fragment is taken from the first "#" and appended unchanged.
    val hashPart = uriString.indexOf("#") match {
      case idx if idx < 0 => ""
      case idx => uriString.substring(idx)
    }

    val queryString = buildQueryString(params(uriString)).map(q => s"?$q").openOr("")

    s"$hostAndPath$queryString$hashPart"
  }

  /**
    * Return the base URL, built from `host.name` and `host.port` in Props.
    */
  def getBaseUrl(https_? : Boolean = false) = "http%s://%s".format(
      if (https_?) "s" else "",
      List(host, port) flatMap { b => b } mkString ":"
    )

  /**
    * Make provided URI String absolute, if not already.
    */
  def makeAbsolute(
    uriString: String,
    https_? : Boolean = S.request.map(RequestHelpers.https_?(_)).openOr(false)
  ) = makeAbsoluteURI(uriString, https_?) map { _.toString } openOr ""

  /**
    * Make provided URI absolute, if not already.
    */
  def makeAbsoluteURI(uriString: String, https_? : Boolean = false): Box[URI] = {
    tryo { new URI(uriString) } match {
      case Full(uri) if uri.isAbsolute => Full(uri)
      case Full(uri) => Full(new URI(getBaseUrl(https_?)) resolve uri)
      case _ => Empty
    }
  }

}

trait UrlHelperImplicits {

  /**
   * Only URIs with a host pass, so "/path" or "mailto:x" give Empty.
   */
  implicit def asURI(str: String): Box[URI] = for (uri <- tryo(new URI(str)) if uri.getHost != null) yield uri

  @throws(classOf[RuntimeException])
  implicit def asSuperURI_!(uriString: String): SuperURI = new SuperURI(
    asURI(uriString) openOr {
      // Since this is an implicit conversion, any string used as a SuperURI that fails asURI
      // throws here.
      throw new RuntimeException("Invalid URI String")
    }
  )

  implicit def uriToSuperURI(uri: URI): SuperURI = new SuperURI(uri)

  implicit def superURIToURI(s: SuperURI): URI = s.uri

  implicit def boxOfUriToSuperUri(uri: Box[URI]): Box[SuperURI] = uri map uriToSuperURI

  implicit def boxOfStringToBoxedSuperURI(str: Box[String]): Box[SuperURI] =
    str flatMap { s => boxOfUriToSuperUri(asURI(s)) }

}

class SuperURI(var uri: URI) {

  object domain {
    /**
     * tryo turns a null host or an invalid domain name into Empty, and then every part list is
     * Nil.
     */
    private var _name: Box[InternetDomainName] = tryo { InternetDomainName from uri.getHost }

    def suffix: List[String] = _name map { n => n.publicSuffix.parts.toList } openOr Nil

    /**
     * For "a.b.example.co.uk", suffix is List(co, uk), name takes the last three parts
     * List(example, co, uk), and subdomain is List(a, b).
     */
    def subdomain: List[String] = _name map { n => n.parts.toList.dropRight(name.length) } openOr Nil

    def name: List[String] = _name map { n => n.parts.toList.takeRight(suffix.length + 1) } openOr Nil

    /**
     * Must run after any change to uri's host, or the domain parts describe the old host.
     */
    def reset() = {
      _name = tryo { InternetDomainName from uri.getHost }
    }
  }

  def hasParam_?(param: String): Boolean = UrlHelpers.params(uri).exists { _._1 == param }

  def params: Map[String, List[String]] = UrlHelpers.params(uri)

  def param(paramName: String): List[String] = (UrlHelpers.params(uri).find { _._1 == paramName } map { _._2 }).getOrElse(Nil)

  /**
   * Gives Full(paramValue) only when that exact value is among the values for paramName, else
   * Empty.
   */
  def findParam(paramName: String, paramValue: String): Box[String] = param(paramName).find(p => p == paramValue)

  def withoutParams: String = {
    val uriString = uri.toString
    val firstIndex = uriString.indexOf("?")
    // Everything from "?" on is dropped, including any fragment after the query.
    uri = new URI(if (firstIndex != -1) uriString.splitAt(firstIndex)._1 else uriString)
    domain.reset()
    uri.toString
  }

  def removeParams(p: String*): String = {
    val uriString = uri.toString
    val firstIndex = uriString.indexOf("?")
    val base: String = if (firstIndex != -1) uriString.splitAt(firstIndex)._1 else uriString
    // params is read before uri is reassigned, so removal works on the current query; names not
    // present are ignored.
    val query: String = UrlHelpers.buildQueryString(params -- p).map(q => s"?$q").openOr("")
    uri = new URI(s"$base$query")
    uri.toString
  }

  def addParams(p: (String, String)*): String = {
    // appendQueryParameters from Lift's Helpers appends the pairs to the current URI string.
    uri = new URI(appendQueryParameters(uri.toString, p.toList))
    domain.reset()
    uri.toString
  }

  def buildQueryString: Box[String] = UrlHelpers.buildQueryString(params)

  /**
   * Returns the held URI's string form as it stands, with no re-encoding.
   */
  def encodeQueryString: String = uri.toString

  /**
   * False when the URI has no scheme.
   */
  def secure_? = uri.getScheme == "https"

  def setHost(newHost: String): String = {
    // replaceFirst treats the old host as a regular expression and replaces its first match in the
    // whole string.
    uri = new URI(uri.toString.replaceFirst(uri.getHost, newHost))
    domain.reset()
    uri.toString
  }

}
