package net.belvetro.liftkit.js

import net.belvetro.liftkit.routing.RoutingHelpers.locLinkParts
import net.liftweb.common._
import net.liftweb.http.{LiftRules, LiftSession, S}
import net.liftweb.http.js.JE.JsRaw
import net.liftweb.http.js.JsCmds.Noop
import net.liftweb.mockweb.MockWeb
import net.liftweb.sitemap.{Menu, SiteMap}
import net.liftweb.sitemap.*
import net.liftweb.util.Helpers.nextFuncName
import org.junit.Assert._
import org.junit.Test

object JsHelpersTest {
  def inSession[T](f: => T): T = S.initIfUninitted(new LiftSession("", nextFuncName, Empty))(f)

  /** Runs the function registered under name with the values a browser's request would send */
  def submit(name: String, values: String*): Any =
    S.functionMap.get(name).orElse(S.session.toOption.flatMap(_.findFunc(name))).get(values.toList)

  /** A registered function answers each value it is given; this is the answer to the first */
  def first(answers: Any): Any = answers.asInstanceOf[List[Any]].head

  /** The names of the functions that a piece of JavaScript calls back, in order */
  def callbacks(js: String): List[String] = "(z?F\\w+)=".r.findAllMatchIn(js).map(_.group(1)).toList
}

class JsHelpersTest {
  import JsHelpers._
  import JsHelpersTest._

  LiftRules.setSiteMap(SiteMap(Menu.i("Home") / "index", Menu.param[String]("Item", "Item", Full(_), s => s) / "item" / *))

  @Test def refreshAndRedirect(): Unit = {
    MockWeb.testS("http://example.com/item/abc?x=1") {
      assertEquals(("/item/abc", Map()), locLinkParts(S.location.openOrThrowException("on a page")))
      assertEquals(("/index", Map()), locLinkParts(SiteMap.findAndTestLoc("Home").openOrThrowException("in the SiteMap")))
      var refreshed = false
      val refresh = Refresh(() => refreshed = true).toJsCmd
      assertTrue(refresh.startsWith("window.location = \"/item/abc?F"))
      submit(callbacks(refresh).head, "_")
      assertTrue(refreshed)
      assertEquals("window.location = \"/item/abc?q=1&q=2&r=a+b\";", Refresh(Map("q" -> List("1", "2"), "r" -> List("a b"))).toJsCmd)
      assertTrue(RefreshWithoutParams().toJsCmd.startsWith("window.location = \"http://example.com:8080/item/abc?F"))
      assertTrue(RedirectToLoc("Home").toJsCmd.startsWith("window.location = \"/index?F"))
      assertEquals(Noop, RedirectToLoc("Missing"))
    }
    MockWeb.testS("http://example.com/nowhere") { assertEquals(Noop, Refresh()) }
  }

  @Test def expressions(): Unit = inSession {
    assertEquals("(function($){\nx();;\n})(jQuery)", anon(JsRaw("x()").cmd).toJsCmd)
    assertEquals("(function($){\n1 + 2;\n})(jQuery)", anon(JsRaw("1 + 2")).toJsCmd)
    assertTrue(ready(JsRaw("go()").cmd).toString.matches("(?s)<tail><script.*go\\(\\);.*</script></tail>"))
    val m: Any = Map("a" -> 1, "b" -> Map("c" -> "d"), "e" -> true)
    assertEquals("""{"a": 1, "b": {"c": "d"}, "e": true}""", anyToJsExp(m).toJsCmd)
    assertEquals("""{"f": 1.5}""", mapToJsObj(Map("f" -> 1.5)).toJsCmd)
    assertEquals("\"x\"", anyToJsExp('x').toJsCmd)
    assertTrue(encJs(<b>x</b>).contains("<b>x</b>"))

    val helpers = new JsHelpers { def toJsCmd = "" }
    val ns = <div><script src="/lib.js"></script><p>hi</p><script>inline();</script></div>
    val js = helpers.fixHtmlWithScripts(ns, (html, cmds) => html + "|" + cmds.map(_.toJsCmd).mkString)
    assertTrue(js.startsWith("(function($){var numScripts = 1;"))
    assertTrue(js.contains("$.getScript(\"/lib.js\""))
    val loaded = js.indexOf("function onScriptsLoaded()")
    assertTrue(loaded >= 0 && js.indexOf("inline();") > loaded && js.indexOf("<p>hi</p>") > loaded)
    assertTrue(js.indexOf("$.getScript") > js.indexOf("inline();"))
    assertEquals("\"<b>x</b>\"|", helpers.fixHtmlWithScripts(<b>x</b>, (html, cmds) => html + "|" + cmds.map(_.toJsCmd).mkString))
  }

  @Test def iframed(): Unit = {
    object Editor extends IFramed
    val js = Editor("#notes").toJsCmd
    assertTrue(js.contains("$t=$(\"#notes\")"))
    assertTrue(js.contains("doc.createElement(\"iframe\")"))
  }
}
