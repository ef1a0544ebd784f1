package net.belvetro.liftkit.common

import net.liftweb.common.{ Box, Full }
import net.liftweb.http.Req

import scala.io.Source

/**
 * Convenience methods for [[net.liftweb.http.Req]] related operations.
 */
trait RequestHelpers {

  /**
   * No request or no query string gives an empty map.
   */
  def rawParams(_req: Box[Req]): UrlHelpers.Params = _req.flatMap {
    req =>
      for {
        qs <- req.request.queryString
      } yield {
          UrlHelpers.params("?" + qs)
        }
  } openOr Map()

	def rawPostData(req: Req): String = req.rawInputStream.map(Source.fromInputStream(_, charSet(req)).mkString("")).openOr("")

	def rawPostData(_req: Box[Req]): String = _req.map(rawPostData).openOr("")

  def charSet(req: Req, defaultCharSet: String = "UTF-8"): String = {
    def charsetParam = """; *charset=(.*)""".r
    def afterLastEquals = """[^=]*$""".r
    req.contentType.flatMap {
      // Takes the text after the last "=" of the charset parameter, e.g. "text/html;
      // charset=ISO-8859-1" gives "ISO-8859-1". A missing charset falls back to defaultCharSet.
      ct => charsetParam.findFirstIn(ct).flatMap(afterLastEquals.findFirstIn)
    } getOrElse defaultCharSet
  }

  // An empty box yields "", not the UTF-8 default.
  def charSet(_req: Box[Req]): String = _req.map(charSet(_)).openOr("")

	def gzip_?(req: Req): Boolean = req.header("Accept-Encoding").filter(_.contains("gzip")).isDefined

	/** Returns true if and only if the request scheme is https.
	  */
	def https_?(req: Req): Boolean =
		req.request.scheme == "https"

  object aws {

    /**
     * Checks the X-Forwarded-Proto header, which a load balancer that
     * terminates SSL (such as the Amazon Elastic Load Balancer) sets to the
     * protocol the client originally used.
     *
     * @param req - the request
     * @return - true if client originally requested over SSL
     */
    def https_?(req: Req): Boolean =
      // The value is lowercased first, so "HTTPS" also counts. A missing header gives false.
      req.header("X-Forwarded-Proto").map(_.toLowerCase) == Full("https")

  }

}
object RequestHelpers extends RequestHelpers
