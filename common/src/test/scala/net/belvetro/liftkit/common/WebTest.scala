package net.belvetro.liftkit.common

import net.liftweb.common._
import net.liftweb.http.{LiftRules, LiftSession, S}
import net.liftweb.util.Helpers.nextFuncName
import net.liftweb.http.js.JsCmds.Noop
import net.liftweb.mocks.MockHttpServletRequest
import net.liftweb.mockweb.MockWeb
import net.liftweb.sitemap.{Menu, SiteMap}
import org.joda.time.LocalTime
import org.junit.Assert._
import org.junit.Test

class WebTest {
  import CommonTest._

  @Test def urls(): Unit = {
    import UrlHelpers._
    LiftRules.setSiteMap(SiteMap(Menu.i("Home") / "index", Menu.param[String]("Item", "Item", Full(_), s => s) / "item"))
    MockWeb.testS("http://example.com/index?x=1") {
      assertEquals(Full("/index"), href("Home"))
      assertEquals(Full("http://example.com:8080/index"), href("Home", true))
      assertEquals(Empty, href("Missing"))
      assertEquals(Full("/index"), href)
      val loc = SiteMap.findAndTestLoc("Home").openOrThrowException("in the SiteMap")
      assertEquals("https://example.com:8080/index", href(loc, true, true))
      assertEquals("/", href(SiteMap.findAndTestLoc("Item").openOrThrowException("in the SiteMap")))
    }
    assertEquals(Map("a" -> List("1", "2"), "sig" -> List("dGVzdA=="), "e" -> List("")), params("/p?a=1&a=2&sig=dGVzdA==&e#top"))
    assertEquals(Map("a b" -> List("c&d")), params("/p?a+b=c%26d", encoded_? = true))
    assertEquals(Map(), params("/p#top"))
    assertEquals(Map("q" -> List("a b")), params(new java.net.URI("http://x.com/?q=a+b")))
    assertEquals(Map(), params(Empty: Box[java.net.URI]))
    assertEquals(Full("a+b=1%262"), buildQueryString("a b" -> "1&2"))
    assertEquals(Empty, buildQueryString(Map[String, List[String]]()))
    assertEquals("http://x.com/p?q=a+b#top", encodeQueryString("http://x.com/p?q=a b#top"))
    assertEquals("http://x.com/p#top", encodeQueryString("http://x.com/p#top"))
    assertEquals("https://example.com:8080", getBaseUrl(true))
    assertEquals("http://example.com:8080/p?x=1", makeAbsolute("/p?x=1", false))
    assertEquals("http://o.com/a", makeAbsolute("http://o.com/a", false))
    assertEquals("", makeAbsolute("not a uri", false))
  }

  @Test def superUri(): Unit = {
    import UrlHelpers._
    val u: SuperURI = "http://www.shop.example.co.uk/p?a=1&b=2&b=3"
    assertEquals(List("co", "uk"), u.domain.suffix)
    assertEquals(List("example", "co", "uk"), u.domain.name)
    assertEquals(List("www", "shop"), u.domain.subdomain)
    assertEquals(List("2", "3"), u.param("b"))
    assertEquals(Full("3"), u.findParam("b", "3"))
    assertTrue(u.hasParam_?("a") && !u.hasParam_?("c"))
    assertEquals("http://www.shop.example.co.uk/p?b=2&b=3", u.removeParams("a"))
    assertEquals("http://www.shop.example.co.uk/p?b=2&b=3&c=4", u.addParams("c" -> "4"))
    assertEquals("http://example.org/p?b=2&b=3&c=4", u.setHost("example.org"))
    assertEquals(List("example", "org"), u.domain.name)
    assertEquals("http://example.org/p", u.withoutParams)
    assertFalse(u.secure_?)
    assertTrue(asSuperURI_!("https://x.com").secure_?)
    assertEquals(Nil, uriToSuperURI(new java.net.URI("http://10.0.0.1/")).domain.name)
    assertEquals(Empty, asURI("/relative"))
    assertTrue(boxOfStringToBoxedSuperURI(Full("http://a.com")).isDefined)
    try { asSuperURI_!("/relative"); fail() } catch { case e: RuntimeException => assertEquals("Invalid URI String", e.getMessage) }
  }

  @Test def requests(): Unit = {
    import RequestHelpers._
    val get = new MockHttpServletRequest("http://example.com/p?a=1&a=2&b=x%20y", "")
    get.headers = Map("Accept-Encoding" -> List("gzip, deflate"), "X-Forwarded-Proto" -> List("HTTPS"))
    MockWeb.testReq(get) { r =>
      assertEquals(Map("a" -> List("1", "2"), "b" -> List("x%20y")), rawParams(Full(r)))
      assertTrue(gzip_?(r))
      assertFalse(https_?(r))
      assertTrue(aws.https_?(r))
    }
    val post = new MockHttpServletRequest("http://example.com/p", "")
    post.body = "h\u00e9llo".getBytes("ISO-8859-1")
    post.contentType = "text/plain; charset=ISO-8859-1"
    post.method = "POST"
    MockWeb.testReq(post) { r =>
      assertEquals("ISO-8859-1", charSet(r))
      assertEquals("h\u00e9llo", rawPostData(Full(r)))
    }
    MockWeb.testReq("https://example.com/p") { r =>
      assertEquals(Map(), rawParams(Full(r)))
      assertEquals("UTF-8", charSet(r))
      assertTrue(https_?(r))
      assertFalse(gzip_?(r) || aws.https_?(r))
    }
    assertEquals(Map(), rawParams(Empty))
    assertEquals("", charSet(Empty))
    assertEquals("", rawPostData(Empty))
  }

  @Test def timeSelects(): Unit = {
    val ts = TimeSelects()
    val session = new LiftSession("", nextFuncName, Empty)
    // WiringUI draws the end select in the page's post-page JavaScript, and again once the start time changed
    def drawn(page: String) = scala.xml.XML.loadString("(<select.*</select>)".r.findFirstIn(
      session.postPageJavaScript(Seq(page)).map(_.toJsCmd).mkString).get.replace("\\\"", "\""))
    val page = MockWeb.testS("/", Full(session)) {
      val start = ts.startTimeSelect(Full(new LocalTime(9, 0)))
      assertEquals(96, (start \ "option").length)
      assertEquals("09:00 AM", (start \ "option").filter(o => (o \ "@selected").nonEmpty).text)
      assertEquals(new LocalTime(9, 0), ts.selectedStartTime.get)
      val startFunc = "(F\\w+)=".r.findFirstMatchIn((start \ "@onchange").text).get.group(1)
      submit(startFunc, (start \ "option").find(_.text == "10:00 AM").get \@ "value")
      assertEquals(new LocalTime(10, 0), ts.selectedStartTime.get)

      ts.endTimeSelect(<span/>, Full(new LocalTime(17, 0)), Noop)
      val end = drawn(S.renderVersion)
      assertEquals("10:15 AM", (end \ "option").head.text)
      assertEquals("05:00 PM", (end \ "option").filter(o => (o \ "@selected").nonEmpty).text)
      submit(name(end), new LocalTime(18, 0).getMillisOfDay.toString)
      assertEquals(new LocalTime(18, 0), ts.selectedEndTime.get)
      S.renderVersion
    }
    MockWeb.testS("/", Full(session)) {
      ts.selectedStartTime.set(new LocalTime(11, 0))
      assertEquals("11:15 AM", (drawn(page) \ "option").head.text)
    }
  }
}
