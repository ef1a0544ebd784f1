package net.belvetro.liftkit.mapper.field

import java.lang.reflect.Method
import java.math.MathContext
import java.util.Date

import net.belvetro.liftkit.common.HtmlHelpers
import net.liftweb.common.{Box, Empty, Failure, Full}
import net.liftweb.http.js.JsExp
import net.liftweb.http.js.JE.{JsNull, Num}
import net.liftweb.json.JsonAST._
import net.liftweb.mapper._
import net.liftweb.util.Helpers.tryo

import scala.math.BigDecimal
import scala.reflect.runtime.universe._
import scala.xml.{NodeSeq, Text}

abstract class MappedNullableDecimalField[FieldOwner <: Mapper[FieldOwner]](val fieldOwner: FieldOwner,
                                                                             val context: MathContext = MathContext.DECIMAL64,
                                                                             val scale: Int = 2)
                                                                            (implicit val manifest: TypeTag[Box[BigDecimal]])
  extends MappedNullableField[BigDecimal, FieldOwner] with Validatable[Box[BigDecimal], FieldOwner]
    with HtmlHelpers {

  private var data = defaultValue
  private var orgData = defaultValue

  /**
   * @return default value for this field, returns Empty
   */
  def defaultValue: Box[BigDecimal] = Empty

  /**
   * @return a Class object that corresponds to the type of Box (e.g., classOf[Box[String]])
   */
  def dbFieldClass = classOf[Box[BigDecimal]]

  /**
   * @return the 'java.sql.Types' constant type that is used to represent this field's values in JDBC related methods.
   */
  def targetSQLType: Int = java.sql.Types.DECIMAL


  def sourceInfoMetadata(): net.liftweb.util.SourceFieldMetadata {type ST = Box[BigDecimal]} = {
    new net.liftweb.util.SourceFieldMetadataRep(name, manifest, new net.liftweb.util.FieldConverter {
      type T = Box[BigDecimal]
      def asString(v: Box[BigDecimal]): String = v.map(_.toString) openOr ""
      def asNodeSeq(v: Box[BigDecimal]): Box[NodeSeq] = v.map(d => Text(d.toString))
      // Converting to a double can lose digits beyond double precision.
      def asJson(v: Box[BigDecimal]): Box[JValue] = v.map(d => JDouble(d.toDouble))
      def asSeq(v: Box[BigDecimal]): Box[Seq[net.liftweb.util.SourceFieldInfo]] = Empty
    })
  }


  /**
   * Called after the field is saved to the database
   */
  override def doneWithSave(): Unit = orgData = data

  /**
   * Given the driver type, return the string required to create the column in the database
   */
  def fieldCreatorString(dbType: DriverType, colName: String): String = colName + " DECIMAL(" + context.getPrecision + "," + scale + ")" + notNullAppender()

  /**
   * @return the obscured version of the field
   */
  protected def i_obscure_!(in: Box[BigDecimal]): Box[BigDecimal] = defaultValue

  /**
   * Sets the current and stored values together, so a value loaded from the database is not seen
   * as a change.
   */
  private def st(in: Box[BigDecimal]): Unit = {
    data = in
    orgData = in
  }

  /**
   * The current value of this field
   */
  protected def i_is_! = data

  /**
   * The value of this field when last synchronized with the database
   */
  protected def i_was_! = orgData

  def buildSetBooleanValue(accessor: Method, columnName: String): (FieldOwner, Boolean, Boolean) => Unit = null

  def buildSetDateValue(accessor: Method, columnName: String): (FieldOwner, Date) => Unit = (inst, v) => doField(inst, accessor, {
    // A date is stored as its epoch milliseconds, then scaled.
    case f: MappedNullableDecimalField[FieldOwner] => f.st(if (v == null) defaultValue else coerce(BigDecimal(v.getTime)))
  })

  def buildSetStringValue(accessor: Method, columnName: String): (FieldOwner, String) => Unit = (inst, v) => doField(inst, accessor, {
    case f: MappedNullableDecimalField[FieldOwner] => f.st(if (v == null) defaultValue else coerce(BigDecimal(v)))
  })

  /**
   * The isNull flag takes priority over v, since a null long column arrives as a number.
   */
  def buildSetLongValue(accessor: Method, columnName: String): (FieldOwner, Long, Boolean) => Unit = (inst, v, isNull) => doField(inst, accessor, {
    case f: MappedNullableDecimalField[FieldOwner] => f.st(if (isNull) defaultValue else coerce(BigDecimal(v)))
  })

  def buildSetActualValue(accessor: Method, data: AnyRef, columnName: String): (FieldOwner, AnyRef) => Unit = (inst, v) => doField(inst, accessor, {
    // Driver values are parsed from their string form.
    case f: MappedNullableDecimalField[FieldOwner] => f.st(if (v == null) defaultValue else coerce(BigDecimal(v.toString)))
  })

  def asJsExp: JsExp = (get map (v => Num(v)) openOr JsNull)

  def asJsonValue: Box[JValue] = Full(get map (v => JDouble(v.doubleValue)) openOr JNull)

  override def readPermission_? = true

  override def writePermission_? = true

  /**
   * Empty and Failure both go to the database as SQL NULL.
   */
  def real_convertToJDBCFriendly(value: Box[BigDecimal]): Object = value match {
    case Full(d) => d.bigDecimal
    case _ => null
  }

  def jdbcFriendly(field: String) =
    real_convertToJDBCFriendly(i_is_!)

  override def jdbcFriendly: AnyRef =
    real_convertToJDBCFriendly(i_is_!)

  /**
   * Marks dirty only on a real change, so setting an equal value does not cause a write.
   */
  protected def real_i_set_!(value: Box[BigDecimal]): Box[BigDecimal] = {
    if (value != data) {
      data = value
      dirty_? (true)
    }
    data
  }

  /**
   * Given a value of Any type, try to coerce it to BigDecimal and then
   * put it through the same setter used by `Mapper`s
   * @param in a value that will be coerced to a BigDecimal
   * @return the coerced value
   */
  override def setFromAny(in: Any): Box[BigDecimal] = in match {
    case n: BigDecimal => this.setAll(n)
    // Only the first element of a list is used.
    case n :: _ => this.setFromString(n.toString)
    case Some(n) => this.setFromString(n.toString)
    case Full(n) => this.setFromString(n.toString)
    // Absent inputs set the field to zero, not Empty.
    case None | Empty | Failure(_, _, _) | null => this.setFromString("0")
    case o => this.setFromString(o.toString)
  }

  /**
   * Set the field's value from a String
   * @param in a String value that will be coerced to BigDecimal for setting
   */
  def setFromString(in: String): Box[BigDecimal] = {
    // An unparsable string throws NumberFormatException here, before anything is set.
    this.setAll(BigDecimal(in))
    data
  }

  protected def setAll(in: BigDecimal): Box[BigDecimal] = {
    set(coerce(in))
  }

  protected def coerce(in: BigDecimal) =
    // Rounds to `scale` with the context's rounding mode; with the defaults (scale 2, HALF_EVEN),
    // 1.005 gives 1.00 and 1.015 gives 1.02. `tryo` turns a thrown exception into a Failure
    // instead of letting it escape.
    tryo(new BigDecimal(in.bigDecimal.setScale(scale, context.getRoundingMode)))

}
