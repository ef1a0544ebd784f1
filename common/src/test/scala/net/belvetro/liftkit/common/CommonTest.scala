package net.belvetro.liftkit.common

import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat
import net.liftweb.common._
import net.liftweb.http.{LiftSession, S}
import net.liftweb.json._
import net.liftweb.util.Helpers.nextFuncName
import org.junit.Assert._
import org.junit.Test

import scala.xml.NodeSeq

object CommonTest {
  /** Runs f in a new Lift session, as a page render would */
  def inSession[T](f: => T): T = S.initIfUninitted(new LiftSession("", nextFuncName, Empty))(f)

  /** Submits values to the function registered under name, as Lift does for a form post */
  def submit(name: String, values: String*): Any = S.functionMap(name)(values.toList)

  def name(ns: NodeSeq): String = (ns \\ "@name").head.text

  var seen: List[(Int, Int)] = Nil
  lazy val Counter: SessionVarWithSideEffects[Int] = new SessionVarWithSideEffects[Int](0)(v => seen ::= ((v, Counter.is))) {}

  case class Tag(name: String) extends Tags.Value
  object Tags extends CustomEnum[Tag]
}

class CommonTest {
  import CommonTest._

  @Test(timeout = 10000) def namedEnumerations(): Unit = {
    import date.{Days, TimeUnits}
    assertEquals(Days.Monday, Days(2))
    assertEquals(Full(Days.Friday), Days.withName("Friday"))
    assertEquals(Days.Sunday, Days.get("Sunday"))
    assertTrue(Days.get_?("Funday").isEmpty)
    assertEquals(Days.defaultValue, Days.all.head)
    assertEquals(List("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"), Days.validValues.map(_.name))
    assertEquals(List(TimeUnits.Minutes, TimeUnits.Hours, TimeUnits.Days, TimeUnits.Weeks, TimeUnits.Months), TimeUnits.validValues)
    (0 until 4000).par.foreach(i => Tag("t" + i))
    assertEquals(4000, Tags.all.size)
  }

  @Test def strings(): Unit = {
    import StringHelpers._
    assertEquals(("hello", "big world"), partition("hello big world"))
    assertEquals(("abc", ""), partition("abc"))
    assertEquals("abc", "abcdef".crop(3))
    assertEquals("abc...", "abcdef".truncate(3))
    assertEquals("abc", "abc".truncate(3))
    assertTrue("  ".null_? && (null: String).null_?)
    assertEquals(Empty, " ".box)
    assertEquals(Full("a"), "a".box)
    assertEquals("a-bc", "a b!c".dashed)
    assertEquals("a-b-", " a b! ".urlSafe)
    assertEquals("hello-world", "Hello World".sluggify)
  }

  @Test def numbers(): Unit = {
    import NumberHelpers._
    assertEquals("$1,234.50", usd(BigDecimal("1234.5")))
    assertEquals("12.345%", percentage(BigDecimal("0.12345")))
    assertEquals("12%", percentage(BigDecimal("0.12345"), 0))
    assertEquals(Full(BigDecimal("1234.56")), asDecimal("1,234.56"))
    assertEquals(Empty, asDecimal(""))
    assertTrue(asDecimal("abc").isInstanceOf[Failure])
    assertEquals(math.Pi, toRadians(180), 1e-12)
    assertEquals(180.0, math.Pi.degrees, 1e-12)
    assertEquals(math.Pi / 2, 90.0.radians, 1e-12)
    assertEquals(Full(1.5f), asFloat(" 1.5 "))
    assertTrue(asFloat("x").isInstanceOf[Failure])
  }

  @Test def passwords(): Unit = {
    import PasswordHelpers._
    val p = generate(12)
    assertEquals(12, p.length)
    assertTrue(p.head.isLetter)
    assertTrue(generate(40, alphaNumeric).forall(_.isLetterOrDigit))
  }

  @Test def phones(): Unit = {
    import PhoneHelpers._
    assertEquals("16502530000", clean("+1 (650) 253-0000"))
    assertEquals(Full("(***) ***-0000"), mask("*")("(650) 253-0000"))
    assertEquals(Empty, mask()("(650) 253-0000 x1"))
    assertEquals(Full(6502530000L), normalize("650.253.0000").map(_.getNationalNumber))
    assertTrue(isValid_?("650 253 0000"))
    assertFalse(isValid_?("123"))
    assertFalse(isValid_?("650 253 0000", "GB"))
    assertEquals("(650) 253-0000", nationalFormat("6502530000"))
    assertEquals("", nationalFormat(Empty: Box[com.google.i18n.phonenumbers.Phonenumber.PhoneNumber]))
    assertEquals("junk", nationalFormat("junk"))
    assertEquals(Full("+16502530000"), toE164("650-253-0000"))
    assertTrue(toE164("junk").isInstanceOf[Failure])
    assertEquals("(650) 253-0000 ext. 12", format(SuperPhone("6502530000", "12", "US"), PhoneNumberFormat.NATIONAL, true))
    assertEquals("+1 650-253-0000", format(SuperPhone("6502530000", "12", "US"), PhoneNumberFormat.INTERNATIONAL, false))
    assertEquals("junk ext. 1", format_*("junk", Full("1"), PhoneNumberFormat.NATIONAL))
    assertEquals("650", npa(SuperPhone("6502530000")))
    assertEquals("650", npa("650-253-0000"))
    val conv = new ConvertableToPhone { def toPhoneNumber = SuperPhone("6502530000", Full("9"), "US") }
    val sp: SuperPhone = conv
    assertTrue(sp.hasExtension)
    val none: SuperPhone = (Empty: Box[ConvertableToPhone])
    assertEquals("", none.number)
  }

  @Test def json(): Unit = {
    import JsonHelpers._
    assertEquals("""{"a":1,"b":[2,"x"],"c":{"d":true}}""", compactRender(anyToJValue(Map("a" -> 1, "b" -> List(2, "x"), "c" -> Map("d" -> true)))))
    assertEquals("""[1.5,"z"]""", compactRender(anyToJValue(Vector(1.5, 'z))))
  }

  @Test def html(): Unit = {
    import HtmlHelpers._
    val n = <div id="d" name="n" data-role="box"><span name="m"/></div>
    assertEquals(Full("d"), attr(n, "id"))
    assertEquals(Empty, attr(n, "title"))
    assertEquals("""<option selected="selected"/>""", (<option/> % selectedAttribute(true)).toString)
    assertEquals("<input/>", (<input/> % checkedAttribute(false)).toString)
    assertEquals("&nbsp;&nbsp;", nbsp(2).toString)
    assertEquals("ab", (tagsoup.loadString("<p>a<br>b") \\ "p").text)
    assertEquals("nm", n.name)
    assertEquals("d", n.id)
    assertEquals(Full("box"), n.data("role"))
    assertEquals(Empty, n.data("none"))
    assertEquals(Full("n"), n.attr("name"))
  }

  @Test def formInputs(): Unit = inSession {
    import HtmlHelpers.form
    import net.liftweb.http.js.JsCmds.Noop
    var clicked = 0
    val btn = form.ajaxSubmitButton("Go", () => { clicked += 1; Noop }, true, List("class" -> "btn"))
    assertEquals(s"lift.setUriSuffix('${name(btn)}=_'); return true;", (btn \ "@onclick").text)
    assertEquals("btn single-use", (btn \ "@class").text)
    submit(name(btn), "_")
    assertEquals(1, clicked)
    assertTrue((form.ajaxButton(<b>x</b>, () => Noop, true, Nil) \ "@class").text.contains("single-use"))

    var d: BigDecimal = 0
    val dec = form.decimal(BigDecimal("1.5"), (v: BigDecimal) => d = v, "class" -> "n")
    assertEquals("1.5", (dec \ "@value").text)
    submit(name(dec), "1,234.25")
    assertEquals(BigDecimal("1234.25"), d)
    submit(name(dec), "bad")
    assertEquals(BigDecimal("1234.25"), d)
    var i = 0
    val int = form.int(Empty, (v: Int) => i = v)
    assertEquals("", (int \ "@value").text)
    submit(name(int), "42")
    assertEquals(42, i)
    var l = 0L
    val long = form.long(0L, (v: Long) => l = v)
    assertEquals("0", (long \ "@value").text)
    submit(name(long), "9000000000")
    assertEquals(9000000000L, l)
    assertTrue(form.numberMaskScript(long).toString.contains(s"input[name=${name(long)}]"))

    val sel = form.sel(Seq("a" -> "A", "b" -> "B"), Full("b"), "id" -> "s")
    assertEquals("b", (sel \\ "option").filter(o => (o \ "@selected").nonEmpty).map(o => (o \ "@value").text).mkString)

    var picked: Seq[String] = Nil
    val group = form.checkbox(Seq("x", "y", "z"), Seq("y"), (v: String) => v == "y", (s: Seq[String]) => picked = s)
    assertEquals(List("y"), group.items.filter(c => (c.xhtml \\ "@checked").nonEmpty).map(_.key))
    submit(name(group.items.head.xhtml), "-1", "0", "2", "7")
    assertEquals(Seq("x", "z"), picked)

    var pw: List[String] = Nil
    val (p1, p2) = form.passwordInputs(S.LFuncHolder(pw = _), mask_? = false)
    assertEquals(name(p1), name(p2))
    assertEquals("text", (p1 \ "@type").text)
    submit(name(p1), "a", "b")
    assertEquals(List("a", "b"), pw)
    assertTrue(form.selectTimes.isInstanceOf[TimeSelects])
  }

  @Test def sessionVarSideEffect(): Unit = inSession {
    Counter.set(5)
    Counter.set(7)
    assertEquals(List((7, 5), (5, 0)), seen)
    assertEquals(7, Counter.is)
  }
}
