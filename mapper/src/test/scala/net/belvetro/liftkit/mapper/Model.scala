/*
 * Test models that exercise the mapper field types, a date-helper object whose time zone follows a
 * signed-in account, and helpers that prepare a PostgreSQL database and drive Lift forms. Item
 * carries one field of almost every kind and owns Parts through Part.item, while Part.owner picks
 * its target table from the kind column. Model.setUp must be read before any query: it registers
 * the connection and AppDateHelpers, then drops and recreates the three tables. Tests then run
 * field code inside inSession and replay form posts with submit and name.
 */
package net.belvetro.liftkit.mapper

import java.util.Date

import net.belvetro.liftkit.common.date
import net.belvetro.liftkit.common.date._
import net.belvetro.liftkit.mapper.field._
import net.liftweb.common._
import net.liftweb.db.StandardDBVendor
import net.liftweb.http.{LiftSession, S}
import net.liftweb.mapper._
import net.liftweb.util.Helpers.nextFuncName
import net.liftweb.util.TimeHelpers.TimeSpan
import org.joda.time.{DateTime, DateTimeZone}

import scala.xml.NodeSeq

/**
 * Stored as JSON in Item.meta.
 */
case class Meta(tags: List[String], rank: Int)

/**
 * Explicit ids fix each value's number, whatever the declaration order.
 */
object Color extends Enumeration {
  val Pick = Value(0, "Pick")
  val Red = Value(1, "Red")
  val Blue = Value(2, "Blue")
}

class Item extends LongKeyedMapper[Item] with IdPK with CanCloneThis[Long, Item] with MyOneToMany[Long, Item] with ForeignRelation[Item] {
  def getSingleton = Item
  object name extends MappedStringField(this, 40)
  object body extends MappedTextField(this)
  object notes extends MappedTextareaField(this, 20)
  object email extends MappedEmailField(this, 60)
  object emails extends MappedEmailListField(this)
  object site extends MappedUrlField(this)
  /**
   * The slug derives from name; findExisting returns the items whose slug column exactly equals
   * the given string.
   */
  object slug extends MappedSlugField(this, name) { def findExisting(s: String) = Item.find(By(this, s)) }
  object country extends MappedCountryField(this)
  object postal extends MappedPostalCodeField(this, country)
  object phone extends MappedPhoneField(this, "US")
  object quantity extends MappedIntField(this)
  object total extends MappedLongField(this)
  object price extends MappedDecimalField(this)
  object discount extends MappedNullableDecimalField(this)
  object active extends MappedBooleanField(this)
  object starts extends MappedDateTimeField(this) {
    /**
     * Prepended, so this check runs ahead of the inherited validations.
     */
    override def validations = future("starts in the past") _ :: super.validations
  }
  object ends extends MappedDateTimeField(this) {
    /**
     * Compares against this same item's starts, so starts at 10:00 with ends at 9:00 yields "ends
     * before it starts".
     */
    override def validations = after(starts, "ends before it starts") _ :: super.validations
  }
  object clock extends MappedTimeField(this)
  object meta extends MappedJsonField[Item, Meta](this)
  object html extends MappedNodeSeqField(this)
  object day extends MappedCustomEnumField[Item, DayOfWeek, Days.type](this, Days)
  object dayList extends MappedCustomEnumListField[Item, DayOfWeek, Days.type](this, Days)
  object dayArray extends MappedCustomEnumArrayField[Item, DayOfWeek, Days.type](this, Days)
  object color extends EnumColumnTypes.MappedEnumField(this, Color)
  object colors extends EnumColumnTypes.MappedEnumListField(this, Color)
  object ints extends MappedIntArray(this)
  object longs extends MappedLongArray(this)
  object strings extends MappedStringArray(this)
  object parts extends MappedOneToMany(Part, Part.item)
}

object Item extends Item with LongKeyedMetaMapper[Item] with CanClone[Long, Item] with FindableMetaMapper[Item] {
  override def dbTableName = "items"
}

class Part extends LongKeyedMapper[Part] with IdPK {
  def getSingleton = Part
  object item extends MappedLongForeignField(this, Item) {
    /**
     * Offers every item as an (id, name) pair in ascending id order, e.g. (1, "a"), (2, "b").
     */
    override def validSelectValues = Full(Item.findAll(OrderBy(Item.id, Ascending)).map(i => (i.id.get, i.name.get)))
  }
  object kind extends MappedStringField(this, 10)
  /**
   * The kind column selects the target meta mapper; relation is defined only for "item", so any
   * other kind has no match.
   */
  object owner extends MappedForeignField[Part, Item, String](this, kind) with Pwned {
    def relation = { case "item" => Item }
  }
}

object Part extends Part with LongKeyedMetaMapper[Part] {
  override def dbTableName = "parts"
}

/** A user holding its time zone, as the caller's getCurrentTimeZone returns it */
class Account extends LongKeyedMapper[Account] with IdPK with HasTimeZone {
  def getSingleton = Account
  object login extends MappedUsernameField(this, 60)
  object password extends MappedPasswordField(this)
  object zone extends MappedTimeZoneField(this)
  /**
   * Exposes zone under the name HasTimeZone expects.
   */
  def timezone = zone
}

object Account extends Account with LongKeyedMetaMapper[Account] {
  override def dbTableName = "accounts"
}

/** The caller's DateHelpers: the current time zone is the signed-in account's */
object AppDateHelpers extends DateHelpers {
  /**
   * Mutable and shared by every test; Empty means no account, so no account zone applies.
   */
  var signedIn: Box[Account] = Empty
  def getCurrentTimeZone: Box[HasTimeZone] = signedIn
  override val joda = new JodaDateHelpers {
    // Falls back to the JVM default zone when no current time zone is set.
    override def currentTimeZone = CurrentTimeZone.get.map(_.timezone.asDateTimeZone).openOr(DateTimeZone.getDefault)
  }
  def user(d: Date): LocalDateTime = LocalDateTime(d)
  def user(dt: DateTime): LocalDateTime = LocalDateTime(dt)
  implicit def dToLocal(d: Date): LocalDateTime = user(d)
  implicit def dtToLocal(dt: DateTime): LocalDateTime = user(dt)
  def timespanToReadable(ts: TimeSpan, units: ReadableTimeUnits): String = millisToReadable(ts.millis, units)
  /**
   * Integer division drops the remainder: 150000 ms gives "2" followed by units.minutes.
   */
  def millisToReadable(millis: Long, units: ReadableTimeUnits): String = s"${millis / 60000} ${units.minutes}"
}

object Model {
  /** Connects to the PostgreSQL the settings name and creates the tables anew, once */
  lazy val setUp: Unit = {
    // Being a lazy val, this body runs only the first time setUp is read; each setting can be
    // overridden by a system property.
    DB.defineConnectionManager(DefaultConnectionIdentifier, new StandardDBVendor("org.postgresql.Driver",
      System.getProperty("db.url", "jdbc:postgresql://localhost:5432/liftkit"),
      Full(System.getProperty("db.user", "liftkit")), Full(System.getProperty("db.password", "liftkit"))))
    // Registers AppDateHelpers before any table work.
    date.init(AppDateHelpers)
    // Parts are dropped before items because their item column points at items; schemify then
    // recreates all three.
    Schemifier.destroyTables_!!(Schemifier.neverF _, Part, Item, Account)
    Schemifier.schemify(true, Schemifier.neverF _, Item, Part, Account)
  }

  /**
   * Reuses an existing session if there is one; otherwise creates a session whose id comes from
   * nextFuncName.
   */
  def inSession[T](f: => T): T = S.initIfUninitted(new LiftSession("", nextFuncName, Empty))(f)

  /** Runs the function registered under name with the values a browser's form post would send */
  def submit(name: String, values: String*): Any = S.functionMap(name)(values.toList)

  /**
   * Takes the first name attribute anywhere in ns; head throws if there is none.
   */
  def name(ns: NodeSeq): String = (ns \\ "@name").head.text

  /** The SQL type PostgreSQL gave a column */
  def columnType(table: String, column: String): String =
    // runQuery returns (column names, rows); the first cell of the first row is the type, e.g.
    // "int4", and head throws when the column doesn't exist.
    DB.runQuery("SELECT udt_name FROM information_schema.columns WHERE table_name = ? AND column_name = ?", List(table, column))._2.head.head
}
