package net.belvetro.liftkit.routing

import net.liftweb.sitemap.Loc

import net.belvetro.liftkit.common.UrlHelpers

object RoutingHelpers {

  /**
   * The link of the Loc at its current value (else its default link), split at "?" into the
   * page's path and its query params.
   */
  def locLinkParts[T](loc: Loc[T]): (String, UrlHelpers.Params) = {
    val link = (loc.currentValue.flatMap(loc.createLink) or loc.createDefaultLink).map(_.text).openOr("")
    (link.takeWhile(_ != '?'), UrlHelpers.params(link))
  }
}
