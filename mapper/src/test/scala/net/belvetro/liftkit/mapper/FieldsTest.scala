package net.belvetro.liftkit.mapper

import net.belvetro.liftkit.common.date.{DayOfWeek, Days}
import net.liftweb.common._
import net.liftweb.http.S
import net.liftweb.http.js.JsCmds.Noop
import net.liftweb.json.JsonAST._
import net.liftweb.mapper._
import net.liftweb.mockweb.MockWeb
import net.liftweb.util.FieldError
import org.joda.time.{DateTime, DateTimeZone}
import org.junit.Assert._
import org.junit.{Before, Test}

import scala.xml.{NodeSeq, Text}

class FieldsTest {
  import Model._

  @Before def init(): Unit = { setUp; Part.bulkDelete_!!(); Item.bulkDelete_!!(); Account.bulkDelete_!!() }

  private def reload(i: Item): Item = Item.find(i.id.get).openOrThrowException("saved")

  /** The value a select sends for the option showing text */
  private def option(select: NodeSeq, text: String): String = (select \\ "option").find(_.text == text).get \@ "value"

  private def ajaxFunc(elem: NodeSeq, attr: String): String = "(F\\w+)=".r.findFirstMatchIn(elem \@ attr).get.group(1)

  @Test def customEnumFields(): Unit = inSession {
    assertEquals(List("int8", "int8", "_int4"), List("day", "daylist", "dayarray").map(columnType("items", _)))
    val i = Item.create
    assertEquals(Days.Monday, i.day.setFromAny(Days.Monday))
    assertEquals(Days.Tuesday, i.day.setFromAny(3))
    assertEquals(Days.Thursday, i.day.setFromAny("5"))
    assertEquals(Days.defaultValue, i.day.setFromAny(Empty))
    assertEquals(List(Days.Tuesday, Days.Friday), i.dayList.setFromAny(List(Days.Tuesday, Days.Tuesday, Days.Friday)))
    assertEquals(Vector(Days.Monday), i.dayList.setFromAny(Vector(Days.Monday)))
    assertEquals(List(Days.Monday, Days.Tuesday), i.dayList.setFromAny(12L))
    assertTrue(i.dayList == List(Days.Monday, Days.Tuesday))
    assertEquals(Full(JInt(12)), i.dayList.asJsonValue)
    assertEquals(Vector(Days.Saturday), i.dayArray.setFromAny(Vector(Days.Saturday)))
    assertEquals((List(Days.Monday, Days.Friday), List(Days.Tuesday, Days.Friday)), (i.dayArray.setFromAny(List(2, 6)), i.dayArray.setFromAny(List("3", "6"))))
    assertEquals(List(Days.Monday), i.dayArray.setFromAny(List(2)))
    i.dayArray += Days.Friday
    assertEquals("[2, 6]", i.dayArray.asJsExp.toJsCmd.trim)
    i.day(Days.Sunday).save
    Item.create.dayList(List(Days.Tuesday, Days.Friday)).save
    val loaded = reload(i)
    assertEquals((Days.Sunday, List(Days.Monday, Days.Tuesday), List(Days.Monday, Days.Friday)), (loaded.day.get, loaded.dayList.get, loaded.dayArray.get))
    assertEquals(List(i.id.get), Item.findAll(By(Item.dayList, List(Days.Tuesday, Days.Monday))).map(_.id.get))

    val select = loaded.day.toSelect
    assertEquals(8, (select \\ "option").length)
    assertEquals("Sunday", (select \\ "option").filter(o => (o \ "@selected").nonEmpty).text)
    submit(name(select), option(select, "Friday"))
    assertEquals(Days.Friday, loaded.day.get)
    var changed: Box[DayOfWeek] = Empty
    val ajax = loaded.day.toAjaxSelect((d: DayOfWeek) => { changed = Full(d); Noop })
    submit(ajaxFunc(ajax, "onchange"), option(ajax, "Monday"))
    assertEquals((Days.Monday, Full(Days.Monday)), (loaded.day.get, changed))
    val boxes = loaded.dayList.toCheckboxGroup
    assertEquals(Days.validValues, boxes.items.map(_.key))
    submit(name(boxes.items.head.xhtml), "0", "2")
    assertEquals(List(Days.Sunday, Days.Tuesday), loaded.dayList.get)
    val multi = loaded.dayArray.toSelect
    submit(name(multi), option(multi, "Wednesday"), option(multi, "Thursday"))
    assertEquals(List(Days.Wednesday, Days.Thursday), loaded.dayArray.get)

    assertEquals(1, Item.create.day.validate.length)
    assertEquals(Nil, loaded.day.validate)
    assertEquals(List("\"Select Day\" is an invalid option for dayArray."), loaded.dayArray(List(Days.defaultValue, Days.Friday)).dayArray.validate.map(_.msg.text))
  }

  @Test def scalaEnumerationFields(): Unit = inSession {
    val i = Item.create
    assertEquals(List((0, "Pick"), (1, "Red"), (2, "Blue")), i.color.buildDisplayList)
    assertEquals((Empty, 1), (i.color.get_?, i.color.validate.length))
    var submitted: Any = null
    val select = i.color.toSelect((c: Color.Value) => submitted = c)
    submit(name(select), option(select, "Blue"))
    assertEquals((Color.Blue, Color.Blue, Full(Color.Blue), Nil), (i.color.get, submitted, i.color.get_?, i.color.validate))
    val ajax = i.color.toAjaxSelect((c: Color.Value) => { submitted = c; Noop })
    submit(ajaxFunc(ajax, "onchange"), option(ajax, "Red"))
    assertEquals((Color.Red, Color.Red), (i.color.get, submitted))

    assertEquals(List(Color.Red, Color.Blue), i.colors(List(Color.Red, Color.Red, Color.Blue)).colors.get)
    assertEquals(Nil, i.colors.validate)
    assertEquals(List(Color.Red, Color.Blue), i.colors.toCheckboxGroup.items.map(_.key))
    val multi = i.colors.toSelect
    submit(name(multi), option(multi, "Blue"))
    assertEquals(List(Color.Blue), i.colors.get)
    assertEquals(1, i.colors(List(Color.Pick)).colors.validate.length)
    i.colors(List(Color.Blue, Color.Red)).save
    assertEquals((Color.Red, List(Color.Red, Color.Blue)), (reload(i).color.get, reload(i).colors.get))
  }

  @Test def arrayFields(): Unit = {
    assertEquals(List("_int4", "_int8", "_varchar"), List("ints", "longs", "strings").map(columnType("items", _)))
    val i = Item.create
    assertEquals(List(3, 1), i.ints(List(3, 1, 3)).ints.get)
    i.ints += 5
    i.ints ++= List(1, 7)
    assertEquals(List(3, 1, 5, 7), i.ints.get)
    assertEquals(List(4, 2), i.ints.setFromAny(List(4, 2)))
    assertEquals(List("a", "b"), i.strings.setFromAny(List("a", "b")))
    assertEquals(Vector(9L), i.longs.setFromAny(Vector(9L)))
    assertEquals(Full(JArray(List(JInt(4), JInt(2)))), i.ints.asJsonValue)
    assertEquals("[4, 2]", i.ints.asJsExp.toJsCmd.trim)
    assertEquals(Full(JArray(List(JString("a"), JString("b")))), i.strings.asJsonValue)
    assertEquals("[\"a\", \"b\"]", i.strings.asJsExp.toJsCmd.trim)
    assertEquals(Empty, Item.create.ints.get_?)
    i.save
    val loaded = reload(i)
    assertEquals((List(4, 2), List(9L), List("a", "b")), (loaded.ints.get.toList, loaded.longs.get.toList, loaded.strings.get.toList))
    assertEquals(Nil, loaded.ints.setFromAny(5))
  }

  @Test def textFields(): Unit = inSession {
    val i = Item.create
    var seen = ""
    val nameIn = i.name.toInput(s => seen = s, "class" -> "text")
    submit(name(nameIn), "Hello World")
    assertEquals(("Hello World", "Hello World"), (i.name.get, seen))
    assertEquals(List("name is too long. Maximum length: 40"), Item.create.name("x" * 41).name.validate.map(_.msg.text))
    submit(name(i.body.toTextarea), "a body")
    assertEquals("a body", i.body.get)
    submit(name(i.body.toInput), "ab")
    assertEquals(1, i.body.valMinLen(3, "short")(i.body.get).length)
    assertEquals(("first", "first"), (i.body.setFromAny(List("first", "second")), i.body.get))
    i.body("ab")
    submit(name(i.notes.toTextarea), "x" * 21)
    assertEquals(1, i.notes.validate.length)
    i.notes("short")
    assertEquals("a@b.com", i.email(" A@B.COM ").email.get)
    assertEquals((Nil, 1), (Item.create.email.validate, Item.create.email("nope").email.validate.length))
    assertEquals((List("a@b.com", "c@d.com"), Nil), (i.emails("a@b.com,c@d.com").emails.toList, Item.create.emails.toList))
    assertEquals("http://example.com/p?a=1", i.site("example.com/p?a=1").site.get)
    assertEquals((Map("a" -> List("1")), Nil), (i.site.params, i.site.validate))
    assertEquals(1, Item.create.site("not a url").site.validate.length)
    assertEquals("hello-world", i.slug.reset().slug.get)
    i.save
    assertEquals("hello-world(1)", Item.create.name("Hello World").slug.reset().slug.get)
    assertEquals((Nil, 1), (i.country(Countries.USA).postal("12345").postal.validate, Item.create.country(Countries.USA).postal("12").postal.validate.length))
    submit(name(i.postal.toInput), "54321")
    assertEquals("54321", i.postal.get)
    assertEquals("(650) 253-0000", i.phone("650.253.0000").phone.get)
    assertEquals((Full("+16502530000"), Nil), (i.phone.toE164, i.phone.validate))
    assertEquals(1, Item.create.phone("123").phone.validate.length)
    assertEquals("'mask' : '(999) 999-9999'", i.phone.toInput(true) \\ "@data-inputmask" text)
    i.save
    val loaded = reload(i)
    assertEquals(List("Hello World", "ab", "a@b.com", "http://example.com/p?a=1", "hello-world", "54321", "(650) 253-0000"),
      List(loaded.name, loaded.body, loaded.email, loaded.site, loaded.slug, loaded.postal, loaded.phone).map(_.get))

    Account.create.login("a@b.com").save
    assertEquals(1, Account.create.login("a@b.com").login.validate.length)
    assertEquals(1, Account.create.login("bad").login.validate.length)
    assertEquals(Nil, Account.create.login("c@d.com").login.validate)
    assertEquals("email", Account.create.login.toLogin("", _ => ()) \@ "type")
  }

  @Test def numberFields(): Unit = inSession {
    val i = Item.create
    val quantity = i.quantity.toInput
    assertEquals("text digits", (quantity \\ "input") \@ "class")
    assertTrue((quantity \\ "script").text.contains(s"input[name=${name(quantity)}]"))
    submit(name(quantity), "42")
    assertEquals(42, i.quantity.get)
    assertEquals((1, Nil), (i.quantity.valMin("min")(0).length, i.quantity.valMin("min")(1)))
    val total = i.total.toInput
    submit(name(total), "9000000000")
    assertEquals(9000000000L, i.total.get)
    assertEquals(1, i.total.valMin("min")(-1).length)
    val price = i.price.toInput
    submit(name(price), "1,234.5")
    assertEquals(BigDecimal("1234.50"), i.price.get)
    i.price.setIt(BigDecimal("3"))
    assertEquals(BigDecimal(3), i.price.get)
    assertEquals("numeric", columnType("items", "discount"))
    assertEquals(Full(BigDecimal("12.34")), i.discount.setFromAny("12.345"))
    i.save
    assertEquals((42, 9000000000L, BigDecimal(3), Full(BigDecimal("12.34"))), { val l = reload(i); (l.quantity.get, l.total.get, l.price.get, l.discount.get) })
    assertEquals(Empty, reload(Item.create.saveMe()).discount.get)
    assertEquals(Full(BigDecimal(0)), i.discount.setFromAny(Empty))
  }

  @Test def otherFields(): Unit = {
    val account = Account.create.login("z@z.com").zone("Asia/Tokyo").saveMe()
    assertEquals((DateTimeZone.forID("Asia/Tokyo"), "Asia/Tokyo"), (account.timezone.asDateTimeZone, account.timezone.asTimeZone.getID))
    AppDateHelpers.signedIn = Full(account)
    val i = Item.create
    MockWeb.testS("/") {
      var checked = false
      val box = i.active.toCheckbox(v => checked = v, Seq("class" -> "checkbox"))
      assertEquals("checkbox", (box \\ "input").head \@ "class")
      submit(name(box), "true")
      assertEquals((true, true), (i.active.get, checked))

      assertEquals(List(Countries.Sweden, Countries.USA, i.country.defaultValue), List("Sweden", "US", "Mars").map(i.country.setFromAny(_)))
      assertEquals(Countries.Sweden, { i.country.setFromAny("SE"); i.country.get })

      val dec1 = new DateTime(2026, 12, 1, 0, 0, DateTimeZone.UTC)
      assertEquals(dec1.toDate, i.starts.setFromAny(JInt(dec1.getMillis)))
      assertEquals(dec1.plusHours(2).toDate, i.starts.setFromAny(dec1.plusHours(2)))
      assertEquals(dec1.plusHours(2).toDate, i.starts.setFromAny("bad"))
      assertEquals(Full(dec1.toDate), i.starts.parse(net.liftweb.http.LiftRules.dateTimeConverter().formatDateTime(dec1.toDate)))
      assertEquals(DateTimeZone.forID("Asia/Tokyo"), i.starts.toUserDateTime.getZone)
      var picked: Box[DateTime] = Empty
      val input = i.starts.toInput(DateTimeZone.UTC)(true, dt => picked = Full(dt))
      assertEquals("December 1, 2026", (input \\ "input") \@ "value")
      assertTrue((input \\ "script").text.contains(".datepicker("))
      submit(name(input), "December 3, 2026")
      assertEquals(Full(3), picked.map(_.getDayOfMonth))
      submit(name(input), "soon")
      assertEquals(1, S.errors.length)
      val ajax = i.starts.toAjaxInput(false, dt => { picked = Full(dt); Noop })
      assertEquals("liftUtils.lift_blurIfReturn(event)", ajax \\ "@onkeypress" text)
      submit(name(ajax), "December 5, 2026")
      assertEquals(Full(5), picked.map(_.getDayOfMonth))
      i.ends.setFromAny(dec1)
      assertEquals((List("ends before it starts"), List("starts in the past")), (i.ends.validate.map(_.msg.text), i.starts.validate.map(_.msg.text)))
      i.starts(new DateTime().plusDays(1))
      assertEquals(Nil, i.starts.validate)
      assertEquals(List("starts in the past"), Item.create.starts.validate.map(_.msg.text))

      i.clock(new DateTime(2026, 12, 1, 9, 30).toDate)
      assertEquals(new org.joda.time.LocalTime(9, 30), i.clock.toLocalTime)

      i.meta(Meta(List("a"), 2))
      assertEquals(Full(Meta(List("a"), 2)), i.meta.extract)
      i.meta.setFromAny(i.meta.get)
      assertEquals(Full(Meta(List("a"), 2)), i.meta.extract)

      val html: NodeSeq = <p>a</p><p>b &amp; c</p>
      i.html.setFromAny(html)
      assertEquals(html, i.html.get)
      assertEquals(List(Text("plain")), i.html.setFromAny("plain").toList)
      assertEquals(List(Text("one")), { i.html.setFromAny(List("one", "two")); i.html.get.toList })
      submit(name(i.html.toTextarea), "<p>a</p><p>b &amp; c</p>")
      i.save
      assertEquals(html.toString, reload(i).html.get.toString)
      assertEquals(Full(Meta(List("a"), 2)), reload(i).meta.extract)

      val (pw1, pw2) = account.password.toInputs
      assertEquals(name(pw1), name(pw2))
      submit(name(pw1), "secret12", "secret12")
      assertTrue(account.password.match_?("secret12"))
      submit(name(pw1), "secret12", "other123")
      assertEquals(1, account.password.validate.length)
      assertEquals((1, Nil), (account.password.validateLogin("").length, account.password.validateLogin("x")))
      assertEquals("password", account.password.toLogin("", _ => ()) \@ "type")
    }
    AppDateHelpers.signedIn = Empty
  }

  @Test def validatable(): Unit = inSession {
    val i = Item.create
    assertEquals(Empty, i.name("  ").name.get_?)
    assertEquals(Full("x"), i.name("x").name.get_?)
    assertEquals((false, Empty), (i.name.hasError_?, i.name.getMessageClass))
    S.error(List(FieldError(i.name, "bad")))
    assertTrue(i.name.hasError_?)
    assertEquals(List((Full("error"), Text("bad"))), i.name.currentMessages)
    assertEquals(Full(" error"), i.name.getMessageClass)
    S.warning(i.name.uniqueFieldId.openOrThrowException("named"), "careful")
    S.notice(i.name.uniqueFieldId.openOrThrowException("named"), "note")
    assertTrue(i.name.hasWarning_? && i.name.hasNotice_?)
    assertEquals(List((Full("warn"), Text("careful"))), i.name.currentMessages(net.liftweb.http.NoticeType.Warning))
    assertEquals(Full("error warn notice"), i.name.getMessageClass)
    assertEquals((false, Nil), (i.body.hasError_?, i.body.currentMessages))
  }
}
