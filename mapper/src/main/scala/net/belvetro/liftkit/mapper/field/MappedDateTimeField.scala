package net.belvetro.liftkit.mapper.field

import net.belvetro.liftkit.common.date.{ConvertableTimeZone, Helpers => DateHelpers}
import net.belvetro.liftkit.js.JsHelpers

import java.util.{Calendar, Date, TimeZone}

import org.joda.time.{DateTime, DateTimeZone, LocalTime}
import org.joda.time.base.AbstractDateTime

import scala.xml._

import net.liftweb.common._
import net.liftweb.http.{LiftRules, S, SHtml}
import net.liftweb.http.js.{JsCmd, JsExp}
import net.liftweb.http.js.JE._
import net.liftweb.http.js.JsCmds.{Noop, Script, jsExpToJsCmd}
import net.liftweb.http.js.jquery.JqJsCmds.JqOnLoad
import net.liftweb.json._
import net.liftweb.mapper.{MappedDateTime, MappedTime, MappedTimeZone, Mapper}
import net.liftweb.util.{FieldError, Helpers}
import net.liftweb.util.Helpers._

class MappedDateTimeField[FieldOwner <: Mapper[FieldOwner]](fieldOwner: FieldOwner)
  extends MappedDateTime[FieldOwner](fieldOwner) with Validatable[Date, FieldOwner]
{

  /**
   * Parse the String and return the parsed value
   * or an empty Box if it cannot be cleanly parsed
   *
   * @param s The string to parse
   * @return A Box'd Date
   */
  override def parse(s: String): Box[Date] = LiftRules.dateTimeConverter().parseDateTime(s).map(d => (new DateTime(d.getTime, DateTimeZone.UTC)).toDate)

  implicit def anyToJsExp(in: Any): JsExp = JsHelpers.anyToJsExp(in)

  override def setFromAny(f: Any): Date = f match {
    case JNull           => this.set(null)
    case JInt(num)       => this.set(new DateTime(num.longValue, DateTimeZone.UTC).toDate)
    case n: Number       => this.set(new DateTime(n.longValue, DateTimeZone.UTC).toDate)
    case null | ""       => this.set(null)
    case s: String       => parse(s).map(d => this.set(d)) openOr this.get
    case (s: String)::_  => parse(s).map(d => this.set(d)) openOr this.get
    case d: Date         => this.set(d)
    case Some(d: Date)   => this.set(d)
    case Full(d: Date)   => this.set(d)
    case None | Empty | (_: Failure)  => this.set(null)
    case Some(dt: AbstractDateTime)   => this.set(dt.toDateTime(DateTimeZone.UTC).toDate)
    case Full(dt: AbstractDateTime)   => this.set(dt.toDateTime(DateTimeZone.UTC).toDate)
    case dt: AbstractDateTime         => this.set(dt.toDateTime(DateTimeZone.UTC).toDate)
    case other                        => this.get
  }

  /**
   * Set the field from a joda-time date/time and return the owner
   */
  def apply[DT <: AbstractDateTime](dateTime: DT): FieldOwner = {
    this.setFromAny(dateTime)
    fieldOwner
  }

  def toCalendar: Calendar = {
    val c = Calendar.getInstance
    c.setTime(this.get)
    c
  }

  /**
   * To joda-time DateTime instance in the specified DateTimeZone (defaults to UTC)
   */
  @throws(classOf[NullPointerException])
  def toDateTime(tz: DateTimeZone = DateTimeZone.UTC): DateTime = (new DateTime(this.get.getTime)).withZone(tz)

  /**
   * To joda-time DateTime instance in the specified DateTimeZone (defaults to UTC), wrapped in a Box
   */
  def asDateTime(tz: DateTimeZone = DateTimeZone.UTC): Box[DateTime] = this.get_?.map(d => (new DateTime(d.getTime)).withZone(tz))

  /**
   * To joda-time DateTime instance using currently set user TimeZone
   */
  @throws(classOf[NullPointerException])
  def toUserDateTime: DateTime = this.toDateTime(DateHelpers.joda.currentTimeZone)

  /**
   * To joda-time DateTime instance using currently set user TimeZone, wrapped in a Box
   */
  def asUserDateTime: Box[DateTime] = this.asDateTime(DateHelpers.joda.currentTimeZone)

  val datepickerOptions: Map[String, JsExp] = Map(
    "showOn" -> Str("both"),
    "buttonImage" -> Str("/images/calendar-icon.png"),
    "buttonImageOnly" -> JsTrue,
    "duration" -> Str("fast"),
    "showAnim" -> Str("fadeIn")
  )

  private def _getDateTime: DateTime = asDateTime().openOr(new DateTime)

  // Script that attaches a jQuery datepicker to the input with the element's name
  private def _getScript(e: Elem, opts: Map[String, Any]): Node = {
    val options = datepickerOptions ++ opts.map(kv => (kv._1, anyToJsExp(kv._2)))
    Script(JqOnLoad(JsRaw("$(\"input[name=%s]\").datepicker(%s)".format((e \\ "@name").text, JsObj(options.toSeq: _*))).cmd))
  }

  def toInput(displayTimeZone: Any)
             (withDatepicker: Boolean, onSubmit: (DateTime) => Unit, value: DateTime = _getDateTime, opts: Map[String, Any] = Map.empty): NodeSeq = {
    val inputTimeZone: DateTimeZone = displayTimeZone match {
      case Full(dtz: DateTimeZone) => dtz
      case Full(tz: TimeZone)      => DateTimeZone.forTimeZone(tz)
      case dtz: DateTimeZone       => dtz
      case tz: TimeZone            => DateTimeZone.forTimeZone(tz)
      case tz: String              => DateTimeZone.forID(tz)
      case _                       => DateTimeZone.getDefault
    }
    val e = Helpers.addCssClass((this.getMessageClass openOr "") + " text date", SHtml.text(DateHelpers.joda.fullDate.print(value.withZone(inputTimeZone)), dateString => {
      DateHelpers.joda.parseDate(dateString) match {
        case Full(dt)   => onSubmit(dt)
        case _          => S.error(List(FieldError(this, "The date you entered is invalid. Please enter date as MM/DD/YYYY.")))
      }
    }))

    if (withDatepicker)
      e % ("id" -> (e \\ "@name").text) :+ _getScript(e, opts)

    else
      e % ("id" -> (e \\ "@name").text)
  }

  def toAjaxInput(withDatepicker: Boolean, onSubmit: (DateTime) => JsCmd, value: DateTime = _getDateTime, opts: Map[String, Any] = Map.empty, id: Box[String] = Empty): NodeSeq = {
    S.fmapFunc(S.contextFuncBuilder(S.SFuncHolder(v => {
      DateHelpers.joda.parseDate(v) match {
        case Full(d)    => onSubmit(d)
        case _          => {
          S.error(List(FieldError(this, "The date you entered is invalid. Please enter date as MM/DD/YYYY.")))
          Noop
        }
      }
    })))(funcName => {
      val doAjax = SHtml.makeAjaxCall(JsRaw("'%s=' + encodeURIComponent(this.value)".format(funcName)))
      val i =
        <input type="text" name={funcName} value={DateHelpers.joda.fullDate.print(value)} class={(this.getMessageClass openOr "")+" text date"}/>
        .%(("onkeypress" -> "liftUtils.lift_blurIfReturn(event)": MetaData))
        .%(("onblur" -> doAjax.toJsCmd: MetaData))
        .%(id.map(v => new UnprefixedAttribute("id", v, Null)) openOr Null)
      new Group(if (withDatepicker)
        i :+ _getScript(i, opts ++ Map("onSelect" -> AnonFunc(doAjax)))
      else
        i)
    })
  }

  protected def before(f: MappedDateTimeField[FieldOwner], msg: String)(d2: Date): List[FieldError] =
    if (d2 == null) List(FieldError(this, msg))
    else if (f.get_?.isDefined) { if (d2.before(f.get)) Nil else List(FieldError(this, msg)) }
    else Nil

  protected def before(d1: Date, msg: String)(d2: Date): List[FieldError] =
    if (d2 == null) List(FieldError(this, msg))
    else if (d2.before(d1)) Nil else List(FieldError(this, msg))

  protected def after(f: MappedDateTimeField[FieldOwner], msg: String)(d2: Date): List[FieldError] =
    if (d2 == null) List(FieldError(this, msg))
    else if (f.get_?.isDefined) { if (d2.after(f.get)) Nil else List(FieldError(this, msg)) }
    else Nil

  protected def after(d1: Date, msg: String)(d2: Date): List[FieldError] =
    if (d2 == null) List(FieldError(this, msg))
    else if (d2.after(d1)) Nil else List(FieldError(this, msg))

  protected def future(msg: String)(d: Date): List[FieldError] = if (d != null && d.after(Helpers.now)) Nil else List(FieldError(this, msg))
}


class MappedTimeField[FieldOwner <: Mapper[FieldOwner]](fieldOwner: FieldOwner)
  extends MappedTime[FieldOwner](fieldOwner) with Validatable[Date, FieldOwner]
{

  /**
   * To joda-time LocalTime instance in the default TimeZone
   */
  def toLocalTime: LocalTime = new LocalTime(this.get.getTime)
}


class MappedTimeZoneField[FieldOwner <: Mapper[FieldOwner]](fieldOwner: FieldOwner)
  extends MappedTimeZone[FieldOwner](fieldOwner) with Validatable[String, FieldOwner] with ConvertableTimeZone
{
  // Falls back to the default zone if the stored id can't be resolved
  def asDateTimeZone: DateTimeZone = Helpers.tryo(DateTimeZone.forID(this.get)).openOr(DateTimeZone.forID(this.defaultValue))

  def asTimeZone: TimeZone = this.isAsTimeZone
}
