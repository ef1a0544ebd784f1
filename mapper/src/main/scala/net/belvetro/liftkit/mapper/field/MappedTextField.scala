/*
 * Lift Mapper field that holds a String, declares its column with the driver's CLOB type, and
 * reports VARCHAR as its JDBC type. The current value lives in data and the value last loaded or
 * saved lives in orgData. Setting marks the field dirty only when the value changes, and
 * doneWithSave copies data into orgData. The loader closures write both cells at once, so a field
 * straight from the database starts clean. The form helpers render textarea or text inputs bound
 * to saveInput by default.
 */
package net.belvetro.liftkit.mapper.field

import java.lang.reflect.Method
import java.sql.{Clob, Types}
import java.util.Date

import net.liftweb.common._
import net.liftweb.db.DriverType
import net.liftweb.http.SHtml._
import net.liftweb.http.js.JE.Str
import net.liftweb.http.js.JsExp
import net.liftweb.json.JsonAST.{JNull, JString, JValue}
import net.liftweb.mapper._
import net.liftweb.util.Helpers._
import net.liftweb.util._

import scala.reflect.runtime.universe._
import scala.xml.{Elem, Text}

/**
 * This sets a db column type to CLOB
 */
class MappedTextField[T <:Mapper[T]](val fieldOwner: T)
  extends MappedField[String, T] with Validatable[String, T] {

  /**
   * Current value. It starts as defaultValue, which is "" unless a subclass overrides it.
   */
  private val data: FatLazy[String] = FatLazy(defaultValue) // initial value
  /**
   * Value as last loaded or saved, which i_was_! reports.
   */
  private val orgData: FatLazy[String] = FatLazy(defaultValue) // initial value

  val manifest = typeTag[String]

  def sourceInfoMetadata(): SourceFieldMetadata {type ST = String} =
    SourceFieldMetadataRep(name, manifest,
      new FieldConverter {
        type T = String
        def asString(v: String): String = v

        def asNodeSeq(v: String): Box[scala.xml.NodeSeq] = Full(Text(v))

        def asJson(v: String): Box[JValue] = Full(JString(v))

        def asSeq(v: String): Box[Seq[SourceFieldInfo]] = Empty
      }
    )

  def valMinLen(n: Int, msg: => String)(v: String): List[FieldError] =
    ((v eq null) || v.length < n) match {
      case false => Nil
      case true => List(FieldError(this, Text(msg)))
    }

  /**
   * Create an input field for the item
   */
  def toTextarea: Elem = toTextarea()

  def toTextarea(attrs: (String, String)*): Elem = {
    addCssClass(getMessageClass, textarea(get, (str: String) => saveInput(str), attrs: _*))
  }

  def toTextarea(onSave: String => Any = str => saveInput(str), attributes: List[(String, String)] = Nil): Elem = {
    addCssClass(getMessageClass, textarea(get, onSave, attributes: _*))
  }

  def toInput: Elem = toInput(attributes = ("class", "text") :: Nil)

  def toInput(onSave: String => Any = str => saveInput(str), attributes: List[(String, String)] = Nil): Elem =
    addCssClass(getMessageClass, text(get, onSave, attributes: _*))

  def saveInput(str: String): Unit = {
    import net.belvetro.liftkit.common.StringHelpers._
    // Both Full and the fallback case store str. The input becomes null only when box gives a
    // non-Full result and defaultValue is null, which needs a subclass override.
    str.box match {
      case _: Full[String] => apply(str)
      case _ if null eq defaultValue => apply(null)
      case _ => apply(str)
    }
  }

  def dbFieldClass = classOf[String]

  def targetSQLType = Types.VARCHAR

  override def defaultValue = ""

  override def writePermission_? = true

  override def readPermission_? = true

  protected def real_i_set_!(value: String): String = {
    // Comparison uses !=, so setting "a" over "a" leaves the field clean.
    if (value != data.get) {
      data() = value
      dirty_?(true)
    }
    value
  }

  protected def i_is_! = data.get

  protected def i_was_! = orgData.get

  override def doneWithSave(): Unit = {
    orgData.setFrom(data)
  }

  def asJsExp: JsExp = Str(get)

  /**
   * A null value becomes JNull rather than JString.
   */
  def asJsonValue: Box[JValue] = Full(get match {
    case null => JNull
    case str => JString(str)
  })

  /**
   * The obscured form of any value is the empty string.
   */
  protected def i_obscure_!(in: String) = ""

  override def setFromAny(in: Any): String = {
    // Case order matters. A non-empty Seq recurses on its head, so List("a", "b") sets "a".
    // Null-like inputs set null, and unmatched values use toString, so 42 sets "42".
    in match {
      case JNull => this.set(null)
      case JString(str) => this.set(str)
      case seq: Seq[_] if seq.nonEmpty => setFromAny(seq.head)
      case (str: String) :: _ => this.set(str)
      case v :: _ => this.setFromAny(v)
      case null => this.set(null)
      case str: String => this.set(str)
      case Some(str: String) => this.set(str)
      case Full(str: String) => this.set(str)
      case None | Empty | Failure(_, _, _) => this.set(null)
      case o => this.set(o.toString)
    }
  }

  /**
   * The field argument is ignored, and the current value is sent as is.
   */
  def jdbcFriendly(field: String): Object = real_convertToJDBCFriendly(data.get)

  def real_convertToJDBCFriendly(value: String): Object = value

  def buildSetActualValue(accessor: Method, inst: AnyRef, columnName: String): (T, AnyRef) => Unit = {
    (inst, v) => doField(inst, accessor, {
      case field: MappedTextField[T] =>
        val toSet = v match {
          case null => null
          // Clob positions start at 1, so this reads the whole CLOB.
          case clob: Clob => clob.getSubString(1, clob.length.toInt)
          case buff: Array[Byte] =>
            new String(buff, "UTF-8")
          case other => other.toString()
        }
        // Writing both cells means a loaded row is not dirty.
        field.data() = toSet
        field.orgData() = toSet
    })
  }

  /**
   * No long, date or boolean loader is built here; each of these builders returns null.
   */
  def buildSetLongValue(accessor: Method, columnName: String): (T, Long, Boolean) => Unit = null

  def buildSetStringValue(accessor: Method, columnName: String): (T, String) => Unit = {
    (inst, v) => doField(inst, accessor, {
      case field: MappedTextField[T] =>
        field.data() = v
        field.orgData() = v
    })
  }
  def buildSetDateValue(accessor: Method, columnName: String): (T, Date) => Unit = null

  def buildSetBooleanValue(accessor: Method, columnName: String): (T, Boolean, Boolean) => Unit = null

  def fieldCreatorString(dbType: DriverType, colName: String): String = {
    // The result is the column name, the driver's CLOB type, then whatever notNullAppender adds.
    colName + " " + dbType.clobColumnType + notNullAppender()
  }

}
