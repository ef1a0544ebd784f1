package net.belvetro.liftkit.mapper

import net.belvetro.liftkit.common.date.{DateRanges, Days}
import net.belvetro.liftkit.common.date.JodaDateHelpers.today
import net.belvetro.liftkit.mapper.MapperHelpers._
import net.liftweb.common._
import net.liftweb.mapper._
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{Before, Test}

class MapperTest {
  import Model._

  @Before def init(): Unit = { setUp; Part.bulkDelete_!!(); Item.bulkDelete_!!() }

  private def item(name: String, starts: DateTime, ends: DateTime): Item =
    Item.create.name(name).starts(starts).ends(ends).saveMe()

  private def names(items: List[Item]): List[String] = items.map(_.name.get).sorted

  @Test def dateQueryParams(): Unit = {
    val dec1 = today.minusDays(30).withHourOfDay(12)
    item("a", dec1, dec1.plusDays(2))
    item("b", dec1.plusDays(5), dec1.plusDays(6))
    item("c", dec1.minusDays(5), dec1.plusDays(20))
    item("early", today.plusMinutes(1), today.plusMinutes(2))
    assertEquals(List("a"), names(Item.findAll(ByDate(Item.starts, dec1))))
    assertEquals(List("a"), names(Item.findAll(ByDate(Item.starts, dec1.toDate))))
    assertEquals(List("b", "early"), names(Item.findAll(ByDate_>(Item.starts, dec1))))
    assertEquals(List("c"), names(Item.findAll(ByDate_<(Item.starts, dec1.toDate))))
    assertEquals(List("a", "b"), names(Item.findAll(ByDateRange(Item.starts, true, dec1, dec1.plusDays(5)))))
    assertEquals(List(), names(Item.findAll(ByDateRange(Item.starts, false, dec1.toDate, dec1.plusDays(5).toDate))))
    assertEquals(List("a", "b"), names(Item.findAll(ByDateRange(Item.starts, true, DateRanges.Range(dec1, dec1.plusDays(5))))))
    assertEquals(List("a", "c"), names(Item.findAll(ByDateRange.overlaps(Item.starts, Item.ends, DateRanges.Range(dec1.plusDays(1), dec1.plusDays(3))))))
    assertEquals(List("early"), names(Item.findAll(ByNamedDateRange(Item.starts, DateRanges.Today))))
    assertEquals(List(), names(Item.findAll(ByNamedDateRange(Item.starts, DateRanges.Yesterday))))
  }

  @Test def arrayQueryParams(): Unit = {
    Item.create.name("a").dayArray(List(Days.Monday, Days.Friday)).save
    Item.create.name("b").dayArray(List(Days.Friday)).save
    Item.create.name("c").save
    assertEquals(List("a"), names(Item.findAll(ArrayContains(Item.dayArray, Days.Monday, Days.Friday))))
    assertEquals(List("a", "b"), names(Item.findAll(ArrayContains(Item.dayArray, Days.Friday))))
    assertEquals(List("b", "c"), names(Item.findAll(ArrayDoesNotContain(Item.dayArray, Days.Monday))))
    assertEquals(List("a", "b"), names(Item.findAll(ArrayContainsAny(Item.dayArray, Days.Monday, Days.Friday))))
    assertEquals(List(), names(Item.findAll(ArrayContainsAny(Item.dayArray, Days.Sunday))))
  }

  @Test def cloning(): Unit = {
    val saved = Item.create.name("orig").body("text").email("a@b.com").site("http://x.com/").quantity(3).total(4L)
      .price(BigDecimal("1.50")).active(true).starts(new DateTime(2026, 12, 1, 12, 0)).html(<p>a</p>)
      .day(Days.Monday).dayList(List(Days.Tuesday)).dayArray(List(Days.Friday)).color(Color.Blue)
      .colors(List(Color.Red)).ints(List(1, 2)).longs(List(3L)).strings(List("s")).saveMe()
    saved.meta(Meta(List("x"), 1)).discount.setFromAny(BigDecimal("2.25"))
    saved.save
    val loaded = Item.find(saved.id.get).openOrThrowException("saved")
    def same(copy: Item): Unit = {
      assertNotEquals(loaded.id.get, copy.id.get)
      for (f <- Item.mappedFields if !Item.columnPrimaryKey_?(f.name))
        assertEquals(f.name, loaded.fieldByName[Any](f.name).map(_.get), copy.fieldByName[Any](f.name).map(_.get))
    }
    same(loaded.clone())
    same(Item.cloneInstance(loaded))
    val out = Item.create.name("other").saveMe()
    assertSame(out, loaded.cloneTo(out))
    same(out)
    assertSame(out, Item.cloneInstance(loaded, out))
    out.save
    same(Item.find(out.id.get).openOrThrowException("saved"))
  }

  @Test def findableMetaMapper(): Unit = {
    Item.create.name("a").quantity(1).save
    Item.create.name("b").quantity(7).save
    Item.create.name("c").quantity(9).save
    assertEquals(List("b", "c"), names(Item.findAllByPreparedStatement("SELECT * FROM items WHERE quantity > ?", List(5))))
    assertEquals(2L, Item.countByPreparedStatement("SELECT count(*) FROM items WHERE name IN (?, ?)", List("a", "b")))
    assertEquals(0L, Item.countByPreparedStatement("SELECT 1 FROM items WHERE name = ?", List(null)))
  }

  @Test def oneToMany(): Unit = {
    val parent = Item.create.name("parent")
    parent.parts += Part.create.kind("x")
    parent.parts += Part.create.kind("y")
    parent.save
    val other = Item.create.name("other").saveMe()
    Part.create.item(other).kind("x").save
    val loaded = Item.find(parent.id.get).openOrThrowException("saved")
    assertEquals(List("x", "y"), loaded.parts.map(_.kind.get).toList.sorted)
    assertTrue(loaded.parts.forall(_.item.obj.exists(_ eq loaded)))
    assertEquals(List("x"), loaded.parts.findAll(By(Part.kind, "x")).map(_.kind.get))
    assertEquals(Full("y"), loaded.parts.find(By(Part.kind, "y")).map(_.kind.get))
    assertEquals(1L, loaded.parts.count(By(Part.kind, "x")))
    assertEquals(2L, loaded.parts.count())
  }

  @Test def foreignKeys(): Unit = inSession {
    assertEquals("No Values Specified", (Part.create.item.toSelect() \\ "option").text)
    val first = Item.create.name("first").saveMe()
    val second = Item.create.name("second").saveMe()
    val part = Part.create.kind("item")
    assertEquals("NULL", part.owner.toString)
    assertNull(part.owner.jdbcFriendly)
    assertEquals(Empty, part.owner.obj)
    part.owner(second).save
    val loaded = Part.find(part.id.get).openOrThrowException("saved")
    assertEquals(Full(second.id.get), loaded.owner.related.map(_.id.get))
    loaded.kind("unknown")
    assertEquals(Empty, loaded.owner.obj)
    loaded.kind("item").owner.setFromAny(first)
    assertEquals(Full("first"), loaded.owner.related.map(_.name.get))

    loaded.item(0L)
    assertEquals(List("item is required."), loaded.item.valHasObj(0L).map(_.msg.text))
    loaded.item(first)
    assertEquals(Nil, loaded.item.valHasObj(first.id.get))
    assertEquals(Full("first"), loaded.item.retrieve.map(_.asInstanceOf[Item].name.get))
    val select = loaded.item.toSelect(Full("None"))
    assertEquals(List("None", "first", "second"), (select \\ "option").map(_.text).toList)
    submit(name(select), (select \\ "option").find(_.text == "second").get \@ "value")
    assertEquals(second.id.get, loaded.item.get)
    var chosen = 0L
    val ajax = loaded.item.toAjaxSelect(Empty, id => { chosen = id; net.liftweb.http.js.JsCmds.Noop })
    assertEquals("second", (ajax \\ "option").filter(o => (o \ "@selected").nonEmpty).text)

    loaded.owner(second)
    loaded.save
    loaded.delete_!
    assertEquals(Empty, Item.find(second.id.get))
    assertTrue(Item.find(first.id.get).isDefined)
  }
}
