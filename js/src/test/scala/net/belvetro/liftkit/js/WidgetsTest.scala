package net.belvetro.liftkit.js

import net.liftweb.common._
import net.liftweb.http.{JsonResponse, LiftRules, LiftSession, S, XhtmlResponse}
import net.liftweb.http.js.JE.{JsRaw, JsTrue, Num}
import net.liftweb.http.js.JsCmds.Noop
import net.liftweb.json.JsonAST._
import net.liftweb.json.JsonDSL._
import net.liftweb.json.parse
import net.liftweb.mockweb.MockWeb
import net.liftweb.util.Helpers._
import org.junit.Assert._
import org.junit.Test

import scala.xml.{NodeSeq, Text}

class WidgetsTest {
  import JsHelpersTest._

  LiftRules.externalTemplateResolver.default.set(() => () => {
    case (_, List("tooltip")) => Full(<div class="tip"><span>name</span></div>)
  })

  /** The body a content URL of a tooltip serves */
  private def served(js: String): String = {
    val url = "\"url\": \"([^\"]*)\"".r.findFirstMatchIn(js).get.group(1)
    assertTrue(url.startsWith("/lift/ajax?F"))
    first(submit(callbacks(url).head, "_")).asInstanceOf[XhtmlResponse].out.toString
  }

  @Test def tooltips(): Unit = inSession {
    val plain = Tooltip("#a", <b>Hi</b>).toJsCmd
    assertTrue(plain.startsWith("$(\"#a\").qtip({"))
    assertTrue(plain.contains("\"content\": {\"text\": \"<b>Hi</b>\"}"))
    assertTrue(plain.contains("\"events\": {\"show\": function(e,a) {"))
    val titled = Tooltip("#a", "Title", <b>Hi</b>).toJsCmd
    assertTrue(titled.contains("\"title\": {\"text\": \"Title\"}") && titled.contains("\"text\": \"<b>Hi</b>\""))
    assertTrue(Tooltip("#a", "Title", <b>Hi</b>).opts("content" -> Map("button" -> true)).toJsCmd.contains("\"text\": \"Title\"}"))
    val merged = Tooltip("#a").opts("position" -> Map("my" -> "left center")).toJsCmd
    assertTrue(merged.contains("\"position\": {\"my\": \"left center\", \"at\": \"top center\"}"))
    val replaced = Tooltip("#a", "position" -> Map("my" -> "left center"), "hide" -> false).toJsCmd
    assertTrue(replaced.contains("\"position\": {\"my\": \"left center\"}") && replaced.contains("\"hide\": false"))

    var calls = 0
    val ajax = AjaxTooltip("#b", "Details") { calls += 1; <p>Body {calls}</p> }.toJsCmd
    assertTrue(ajax.contains("\"text\": \"Loading...\""))
    assertTrue(ajax.contains("\"title\": {\"text\": \"Details\", \"button\": true}"))
    assertEquals("<p>Body 1</p>", served(ajax))
    assertEquals("<p>Body 2</p>", served(ajax))

    val templated = new TemplatedTooltip {
      def template = List("tooltip")
      def content: NodeSeq = html
    }
    assertEquals("name", (templated.content \\ "span").text)
    assertEquals(NodeSeq.Empty, new TemplatedTooltip { def template = List("none"); def content = html }.content)
    val templatedAjax = new TemplatedAjaxTooltip("#c", "Who") {
      def template = List("tooltip")
      def render = "span *" #> "Ann"
    }.toJsCmd
    assertTrue(templatedAjax.contains("\"title\": {\"text\": \"Who\", \"button\": true}"))
    assertEquals("<div class=\"tip\"><span>Ann</span></div>", served(templatedAjax))
  }

  @Test def select(): Unit = inSession {
    var submitted = ""
    var picked: Any = null
    val sel = Select(Full("Pick"), Seq("a" -> "A", "b" -> "B"), Full("b"), submitted = _, Full((v: Any) => { picked = v; Noop }))
    val group = sel.opt("nosearch", JsTrue).element
    val select = (group \\ "select").head
    assertEquals(List("", "a", "b"), (select \ "option").map(_ \@ "value").toList)
    assertEquals("B", (select \ "option").filter(o => (o \ "@selected").nonEmpty).text)
    assertEquals("Pick", select \@ "data-placeholder")
    assertTrue(group.toString.contains("\"disable_search_threshold\": 3"))
    submit(select \@ "name", "a")
    assertEquals("a", submitted)
    submit(callbacks(select \@ "onchange").head, "\"b\"")
    assertEquals("b", picked)
    submit(callbacks(select \@ "onchange").head, "[\"a\",\"b\"]")
    assertEquals(List("a", "b"), picked)
    submit(callbacks(select \@ "onchange").head, "3")
    assertEquals(Empty, picked)

    val multi = new Select[List[(String, String)]](Empty, Seq("a" -> "A"), Nil, _ => ()).element
    assertEquals("multiple", (multi \\ "select").head \@ "multiple")
    assertEquals("", (Select(Empty, Seq("a" -> "A"), Empty, _ => ()).element \\ "select").head \@ "onchange")
  }

  @Test def ajaxSelect(): Unit = {
    var searched: List[(String, Int)] = Nil
    var submitted = ""
    var picked: Any = null
    val widget = AjaxSelect(Full("Find"), Full(("1", "One")), (term: String, limit: Int) => {
      searched ::= ((term, limit)); JArray(List(("value" -> "2") ~ ("text" -> term)))
    }, submitted = _, Full((v: Any) => { picked = v; Noop }))
    val session = new LiftSession("", nextFuncName, Empty)
    val (span, funcs) = MockWeb.testS("/", Full(session)) { (widget.element, S.functionMap) }
    val select = (span \\ "select").head
    val hidden = (span \\ "input").head
    assertEquals("1", hidden \@ "value")
    assertEquals("One", (select \ "option").filter(o => (o \ "@selected").nonEmpty).text)
    val script = (span \\ "script").text
    assertTrue(script.contains(s"""$$("#${select \@ "id"}").ajaxChosen({"url": "/lift/ajax?"""))
    val List(search, onSelect) = callbacks(script).distinct
    MockWeb.testS("/?term=on", Full(session)) {
      assertEquals(JArray(List(("value" -> "2") ~ ("text" -> "on"))), parse(new String(first(funcs(search)(List("foo"))).asInstanceOf[JsonResponse].toResponse.data, "UTF-8")))
    }
    MockWeb.testS("/", Full(session)) { funcs(search)(List("foo")) }
    assertEquals(List(("", 15), ("on", 15)), searched)
    MockWeb.testS("/", Full(session)) {
      funcs(hidden \@ "name")(List("2"))
      funcs(onSelect)(List("\"2\""))
    }
    assertEquals("2", submitted)
    assertEquals("2", picked)
  }

  @Test def autoComplete(): Unit = {
    var searched: List[(String, Int)] = Nil
    var submitted: List[(String, Box[String])] = Nil
    var selected = ""
    val ac = JqAutoComplete(Full(("value" -> "7") ~ ("label" -> "Seven")), (term: String, limit: Int) => {
      searched ::= ((term, limit)); JArray(List(("value" -> "8") ~ ("label" -> "Eight") ~ ("display" -> "<i>Eight</i>")))
    }, (label: String, value: Box[String]) => submitted ::= ((label, value)), (v: String) => { selected = v; Noop })
    ac.opt("limit", Num(5)).opts("delay" -> Num(300), "open" -> JqAutoComplete.MatchWidth)
      .attr("class", "ac").attrs("placeholder" -> "Type").params("cat" -> "a b")
    val session = new LiftSession("", nextFuncName, Empty)
    val ((id, hidden, node), funcs) = MockWeb.testS("/", Full(session)) { (ac.element, S.functionMap) }
    val input = (node \\ "input").head
    assertEquals(List("Seven", "ac", "Type"), List(input \@ "value", input \@ "class", input \@ "placeholder"))
    assertEquals("7", (node \\ "input")(1) \@ "value")
    val script = (node \\ "script").text
    assertTrue(script.contains("\"delay\": 300") && script.contains("\"open\": function() {var $this = $(this); $this.autocomplete(\"widget\").css(\"width\""))
    val source = "\"source\": \"([^\"]*)\"".r.findFirstMatchIn(script).get.group(1)
    assertTrue(source.startsWith("/lift/ajax?F") && source.endsWith("=_&cat=a+b"))
    MockWeb.testS("/?term=ei&cat=a+b", Full(session)) {
      assertTrue(new String(first(funcs(callbacks(source).head)(List("_"))).asInstanceOf[JsonResponse].toResponse.data, "UTF-8").contains("\"label\":\"Eight\""))
    }
    assertEquals(List(("ei", 5)), searched)
    MockWeb.testS(s"/?$id=Eight", Full(session)) { funcs(hidden)(List("8")); funcs(hidden)(List(" ")) }
    assertEquals(List(("Eight", Empty), ("Eight", Full("8"))), submitted)
    MockWeb.testS("/", Full(session)) { funcs(callbacks(script).filterNot(n => source.contains(n)).head)(List("\"8\"")) }
    assertEquals("8", selected)
  }

  @Test def blockUI(): Unit = inSession {
    val dialog = JqBlockUI(Empty, Text("Title"), unblock => <button onclick={unblock.toJsCmd}>x</button>, onUnblock = JsRaw("done()").cmd)
    val js = dialog.toJsCmd
    assertTrue(js.contains("$.blockUI({\"css\": {}, \"baseZ\": 480"))
    assertTrue(js.contains("$('body').addClass('has-dialog');"))
    assertTrue(js.contains("dialog-title") && js.contains("Title"))
    assertTrue(js.contains("\"onBlock\": function() {") && js.contains(LiftRules.noticesContainerId + "__ph"))
    assertTrue(js.contains("prependTo($('.blockMsg'))"))
    assertEquals("$('body').removeClass('has-dialog');$.unblockUI({ onUnblock : function(el, opts) {done();}})", dialog.unblock.toJsCmd)
    assertEquals(dialog.unblock.toJsCmd, dialog.closeButton \@ "onclick")

    val onElement = JqBlockUI(Full("#panel"), NodeSeq.Empty, _ => <p>wait</p>,
      props = net.liftweb.http.js.JE.JsObj("onBlock" -> net.liftweb.http.js.JE.AnonFunc(JsRaw("shown()").cmd)))
    val elJs = onElement.toJsCmd
    assertTrue(elJs.contains("$(\"#panel\").block({") && elJs.contains("no-title"))
    assertTrue(elJs.contains("\"onBlock\": function() {(function() {shown();})();"))
    assertEquals("$(\"#panel\").unblock({ onUnblock : function(el, opts) {}})", onElement.unblock.toJsCmd)
  }

  @Test def confirmAndAlert(): Unit = inSession {
    var continued = 0
    val (confirm, cmd) = JqConfirm("Sure?", Text("Delete it?"), (c: JqConfirm) => { continued += 1; Noop })
    val js = cmd.toJsCmd
    assertTrue(js.contains("Delete it?") && js.contains("Cancel") && js.contains("Continue"))
    val List(cancel, continue) = callbacks(js).filter(_.startsWith("z")).distinct
    assertTrue(js.contains(s"lift.setUriSuffix(\\u0027$continue=_\\u0027)"))
    submit(continue, "_")
    assertEquals(1, continued)
    assertTrue(first(submit(cancel, "_")).asInstanceOf[net.liftweb.http.js.JsCmd].toJsCmd.contains("$.unblockUI"))

    val (_, labelled) = JqConfirm("Sure?", Text("Go?"), ("No", "Yes"), (c: JqConfirm) => Noop)
    assertTrue(labelled.toJsCmd.contains(">No<") && labelled.toJsCmd.contains(">Yes<"))
    val (_, extra) = JqConfirm("Sure?", Text("Go?"), <button>Later</button>, (c: JqConfirm) => Noop)
    assertTrue(extra.toJsCmd.contains("Later"))

    val (_, alert) = JqConfirm.alert("Note", Text("Saved"))
    val alertJs = alert.toJsCmd
    assertTrue(alertJs.contains(">Ok<") && !alertJs.contains("Cancel"))
    val (_, closing) = JqConfirm.alert("Note", Text("Saved"), JsRaw("after()").cmd)
    val closingJs = closing.toJsCmd
    assertTrue(closingJs.contains("onUnblock : function(el, opts) {after();}"))
    assertEquals("", first(submit(callbacks(closingJs).filter(_.startsWith("z")).head, "_")).asInstanceOf[net.liftweb.http.js.JsCmd].toJsCmd)
  }
}
