/*
 * Runs the library end to end against PostgreSQL. It connects using the db.url, db.user and
 * db.password system properties, with local defaults, and installs the date helpers. It then
 * creates or alters the events table, empties it and saves three events. Finally it lists the
 * events that started in the last seven days and renders an int input holding their count. The
 * mapper calls come after the connection manager and the schema step, and date.init runs before
 * any event is built or printed.
 */
package net.belvetro.liftkit.example

import java.util.Date

import net.belvetro.liftkit.common.HtmlHelpers
import net.belvetro.liftkit.common.date
import net.belvetro.liftkit.common.date._
import net.belvetro.liftkit.mapper.MapperHelpers._
import net.belvetro.liftkit.mapper.field._
import net.liftweb.common._
import net.liftweb.db.StandardDBVendor
import net.liftweb.http.{LiftSession, S}
import net.liftweb.mapper._
import net.liftweb.util.Helpers.nextFuncName
import net.liftweb.util.TimeHelpers.TimeSpan
import org.joda.time.DateTime

/** The app's DateHelpers: this app has no signed-in users, so no user time zone */
object AppDateHelpers extends DateHelpers {
  /**
   * There are no signed-in users, so there is never a user zone to return.
   */
  def getCurrentTimeZone: Box[HasTimeZone] = Empty
  def user(d: Date): LocalDateTime = LocalDateTime(d)
  def user(dt: DateTime): LocalDateTime = LocalDateTime(dt)
  implicit def dToLocal(d: Date): LocalDateTime = user(d)
  implicit def dtToLocal(dt: DateTime): LocalDateTime = user(dt)
  def timespanToReadable(ts: TimeSpan, units: ReadableTimeUnits): String = millisToReadable(ts.millis, units)
  def millisToReadable(millis: Long, units: ReadableTimeUnits): String = s"${millis / 60000} ${units.minutes}"
}

/**
 * days keeps a list of Days values in one column, and price may hold no value, which prints as "-"
 * below.
 */
class Event extends LongKeyedMapper[Event] with IdPK {
  def getSingleton = Event
  object title extends MappedStringField(this, 80)
  object starts extends MappedDateTimeField(this)
  object days extends MappedCustomEnumArrayField[Event, DayOfWeek, Days.type](this, Days)
  object price extends MappedNullableDecimalField(this)
}

object Event extends Event with LongKeyedMetaMapper[Event] {
  /**
   * Fixes the table name instead of taking the one the mapper derives from the class name.
   */
  override def dbTableName = "example_events"
}

object Main {
  def main(args: Array[String]): Unit = {
    DB.defineConnectionManager(DefaultConnectionIdentifier, new StandardDBVendor("org.postgresql.Driver",
      System.getProperty("db.url", "jdbc:postgresql://localhost:5432/liftkit"),
      Full(System.getProperty("db.user", "liftkit")), Full(System.getProperty("db.password", "liftkit"))))
    date.init(AppDateHelpers)
    // true makes Schemifier write schema changes to the database, and Schemifier.neverF discards
    // its log output.
    Schemifier.schemify(true, Schemifier.neverF _, Event)
    // Deleting every row first stops reruns from piling up duplicate events.
    Event.bulkDelete_!!()

    val now = new DateTime
    val standup = Event.create.title("Standup").starts(now.minusDays(1)).days(List(Days.Monday, Days.Friday))
    // The price is set from text, which the decimal field converts.
    standup.price.setFromAny("12.50")
    standup.save
    Event.create.title("Planning").starts(now.minusDays(3)).days(List(Days.Tuesday)).save
    // Retro has no days or price and starts 40 days back, outside the seven-day query.
    Event.create.title("Retro").starts(now.minusDays(40)).save
    println("Saved: " + Event.findAll(OrderBy(Event.id, Ascending)).map(_.title.get).mkString(", "))

    // Standup (one day back) and Planning (three days back) fall between now minus seven days and
    // now, and descending order lists Standup first.
    val lastWeek = Event.findAll(ByDateRange(Event.starts, true, now.minusDays(7), now), OrderBy(Event.starts, Descending))
    lastWeek.foreach(e => println("Found in the last 7 days: %s on %s, days %s, price %s".format(
      e.title.get, JodaDateHelpers.fullDate.print(e.starts.toDateTime()), e.days.get.mkString("/"), e.price.get.openOr("-"))))

    // form.int registers its callback with a session, so a throwaway session is made here; with
    // two events found, the input's value is 2.
    val input = S.initIfUninitted(new LiftSession("", nextFuncName, Empty)) {
      HtmlHelpers.form.int(lastWeek.length, (n: Int) => println("submitted " + n), "class" -> "count")
    }
    println("Rendered input: " + input)
  }
}
