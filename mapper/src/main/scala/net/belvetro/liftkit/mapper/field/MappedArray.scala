/*
 * Stores a sequence of values in one SQL ARRAY column of a Mapper record, keeping the current
 * value in data and the last saved or loaded value in orgData. Writes pass through set, whose
 * filters can drop duplicates, into real_i_set_!, which marks the field dirty. After a save,
 * doneWithSave copies data into orgData. On save the value becomes a java.sql.Array built with
 * jdbcTypeName, and on load the buildSet functions fill both fields through st. The constructor's
 * converter functions give the string, HTML, JSON and JavaScript forms, each defaulting to every
 * element's toString.
 */
package net.belvetro.liftkit.mapper.field

import java.sql.{Array => SQLArray}
import java.sql.Types.ARRAY
import java.lang.reflect.Method
import java.util.Date
import scala.xml.{NodeSeq, Text}
import net.liftweb.common.{Box, Empty, Full, Logger}
import net.liftweb.http.S
import net.liftweb.http.js.{JE, JsExp}
import net.liftweb.json.JsonAST._
import net.liftweb.mapper._
import scala.collection.JavaConverters._
import net.liftweb.util.{FieldConverter, Helpers, HtmlHelpers, SourceFieldInfo, SourceFieldMetadata, SourceFieldMetadataRep}

abstract class MappedArray[T <: Mapper[T], ArrayType](
  val jdbcTypeName: String,
  val convertToString: (Seq[ArrayType]) => String = (value: Seq[ArrayType]) => value.map(_.toString).mkString(", "),
  val convertToNodeSeq: (Seq[ArrayType]) => Box[NodeSeq] =
    (value: Seq[ArrayType]) => Full(Text(value.map(_.toString).mkString(", "))),
  val convertToJson: (Seq[ArrayType]) => Box[JValue] =
    (value: Seq[ArrayType]) => Full(JArray(value.toList.map(x => JString(x.toString)))),
  val convertToJsExp: (Seq[ArrayType]) => JsExp = (value: Seq[ArrayType]) => JE.JsArray(value.map(v => JE.Str(v.toString)): _*)
)(implicit val manifest: reflect.runtime.universe.TypeTag[Seq[ArrayType]]) extends MappedField[Seq[ArrayType], T] with Validatable[Seq[ArrayType], T] with HtmlHelpers with Logger {

  def defaultValue: Seq[ArrayType] = List[ArrayType]()

  /**
   * Takes the runtime class of Seq from the TypeTag, so the element type is erased.
   */
  def dbFieldClass: Class[Seq[ArrayType]] = manifest.mirror.runtimeClass(manifest.tpe).asInstanceOf[Class[Seq[ArrayType]]]

  def targetSQLType: Int = ARRAY

  def sourceInfoMetadata(): SourceFieldMetadata{type ST = Seq[ArrayType]} = new SourceFieldMetadataRep(name, manifest, new FieldConverter {
    type T = Seq[ArrayType]
    def asString(v: Seq[ArrayType]): String = convertToString(v)
    def asNodeSeq(v: Seq[ArrayType]): Box[NodeSeq] = convertToNodeSeq(v)
    def asJson(v: Seq[ArrayType]): Box[JValue] = convertToJson(v)
    def asSeq(v: Seq[ArrayType]): Box[Seq[SourceFieldInfo]] = Empty
  })

  private var data: Seq[ArrayType] = defaultValue
  private var orgData: Seq[ArrayType] = defaultValue

  protected def i_is_! = data

  protected def i_was_! = orgData

  override def doneWithSave() {
    orgData = data
  }

  /**
   * Marks the field dirty only when the new value differs, so setting an equal sequence leaves a
   * clean record clean.
   */
  protected def real_i_set_!(value: Seq[ArrayType]): Seq[ArrayType] = {
    if (value != data) {
      data = value
      dirty_?(true)
    }
    data
  }

  override def readPermission_? = true
  override def writePermission_? = true

  def asJsExp = convertToJsExp(get)
  def asJsonValue: Box[JValue] = convertToJson(get)

  private def asJavaArray(value: Seq[ArrayType]): Array[Object] = value.asJava.toArray

  protected def convertToJDBCValue(value: Seq[ArrayType]): Seq[Any] = value.asInstanceOf[Seq[Any]]

  /**
   * Needs an open connection from DB.currentConnection; without one the JDBC value is null.
   */
  def real_convertToJDBCFriendly(value: Seq[ArrayType]): Object = {
    DB.currentConnection.map { conn =>
      conn.connection.createArrayOf(jdbcTypeName, convertToJDBCValue(value).asJava.toArray)
    } openOr null
  }

  def jdbcFriendly(field: String) = real_convertToJDBCFriendly(get)

  /**
   * Sets the field to an empty sequence and logs a warning, whatever the Int is.
   */
  protected def setFromInt(i: Int): Seq[ArrayType] = {
    // It's clearly not possible to handle this situation with strict typing, except maybe by throwing an exception?
    warn("Trying to set a array field's value from an Int without a conversion function. Field's value will be set to [].")
    set(Seq.empty)
  }

  /**
   * A Seq, Nil included, is set as it is, and its element type goes unchecked.
   */
  override def setFromAny(in: Any): Seq[ArrayType] = {
    // Every numeric or String input goes through setFromInt and so clears the field; None and null
    // also clear it.
    in match {
      case JInt(n) => setFromInt(n.intValue)
      case n: Long => setFromInt(n.intValue)
      case n: Number => setFromInt(n.intValue)
      case Some(n: Number) => setFromInt(n.intValue)
      case None => set(Nil)
      case seq: Seq[ArrayType @unchecked] => set(seq)
      case null => set(Nil)
      case s: String => setFromInt(Helpers.toInt(s))
      case o => setFromInt(Helpers.toInt(o))
    }
  }

  def +=(in: ArrayType): Seq[ArrayType] = this.set(i_is_! :+ in)
  def ++=(in: Seq[ArrayType]): Seq[ArrayType] = this.set(i_is_! ++ in)

  protected def i_obscure_!(in: Seq[ArrayType]) = Nil

  /**
   * Sets both copies, so a value read from the database does not count as a change.
   */
  private def st(in: Seq[ArrayType]) = {
    data = in
    orgData = in
  }

  def buildSetActualValue(accessor: Method, data: AnyRef, columnName: String): (T, AnyRef) => Unit = {
    (inst: T, v: AnyRef) => doField(inst, accessor, {
      case f: MappedArray[T, ArrayType] @unchecked =>
        v match {
          case null => f.st(Seq.empty)
          // Takes the elements from the driver's array as they come, without converting them.
          case ary: SQLArray => f.st(ary.getArray.asInstanceOf[Array[ArrayType]].toSeq)
        }
    })
  }

  def buildSetLongValue(accessor: Method, columnName: String): (T, Long, Boolean) => Unit = {
    (inst: T, v: Long, isNull: Boolean) => doField(inst, accessor, {
      // Long, String, Date and Boolean columns all reset the field to the empty default and ignore
      // the value they receive.
      case f: MappedArray[T, ArrayType] @unchecked => f.st(defaultValue)
    })
  }

  def buildSetStringValue(accessor: Method, columnName: String): (T, String) => Unit = {
    (inst: T, v: String) => doField(inst, accessor, {
        case f: MappedArray[T, ArrayType] @unchecked => f.st(defaultValue)
    })
  }

  def buildSetDateValue(accessor: Method, columnName: String): (T, Date) => Unit = {
    (inst: T, v: Date) => doField(inst, accessor, {
        case f: MappedArray[T, ArrayType] @unchecked => f.st(defaultValue)
    })
  }

  def buildSetBooleanValue(accessor: Method, columnName: String): (T, Boolean, Boolean) => Unit = {
    (inst: T, v: Boolean, isNull: Boolean) => doField(inst, accessor, {
        case f: MappedArray[T, ArrayType] @unchecked => f.st(defaultValue)
    })
  }

  /**
   * For example, column tags with jdbcTypeName varchar gives "tags varchar[]" followed by any
   * not-null suffix.
   */
  def fieldCreatorString(dbType: DriverType, colName: String): String = colName + " " + jdbcTypeName + "[]" + notNullAppender()

  override def get_? : Box[Seq[ArrayType]] = get match {
    // Any empty sequence equals Nil, so an empty value reads as Empty.
    case Nil => Empty
    case _ => Full(get)
  }

  def defaultErrorMsg = S.?("please.select.partial") + " " + displayName

  /**
   * Determines if duplicate values are removed when the value is set
   */
  def uniqueValues_? : Boolean = true

  def distinct(vSeq: Seq[ArrayType]) = uniqueValues_? match {
    case true => vSeq.distinct
    case false => vSeq
  }

  /**
   * Runs distinct before the inherited filters, so with uniqueValues_? true List(3, 1, 3) is
   * stored as List(3, 1).
   */
  override def setFilter = {
    distinct _ ::
    super.setFilter
  }
}
