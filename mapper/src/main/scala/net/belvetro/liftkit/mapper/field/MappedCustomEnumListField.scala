/*
 * Keeps a set of enum values and stores it as a bitmask in one BIGINT column, with bit 1 << id set
 * for each chosen value's id. Values written through set reach real_i_set_!, which marks the field
 * dirty only when the sequence changes. Rows loaded from the database go through the buildSet*
 * setters into st, which fills both the current and original copies so a freshly loaded field is
 * not dirty. doneWithSave then makes the saved value the new original, and fromLong decodes a mask
 * back by keeping each valid value whose bit is set.
 */
package net.belvetro.liftkit.mapper.field

import java.lang.reflect.Method
import java.sql.Types
import java.util.Date

import net.liftweb.common._
import net.belvetro.liftkit.common.CustomEnum
import net.liftweb.db.DriverType
import net.liftweb.http.js.{JE, JsExp}
import net.liftweb.http.S
import net.liftweb.json.JsonAST
import net.liftweb.mapper._
import net.liftweb.util._

import scala.reflect.runtime.universe._
import scala.xml._

/**
  * Special mapper field that deals with Seq[Enumeration]
  */
abstract class MappedCustomEnumListField[T <: Mapper[T], EnumType <: CustomEnum[EnumType]#Value, ENUM <: CustomEnum[EnumType]](val fieldOwner: T, val enum: ENUM)(implicit val manifest: TypeTag[Seq[EnumType]])
  extends MappedField[Seq[EnumType], T] with EnumList[T, EnumType] with Validatable[Seq[EnumType], T] with HtmlHelpers {

  /**
   * Current value, read through i_is_! and changed by real_i_set_! or st.
   */
  private var data: Seq[EnumType] = defaultValue // initialize the field to the default value
  /**
   * Value as last loaded or saved, returned by i_was_!, so it can be compared with the current
   * one.
   */
  private var orgData: Seq[EnumType] = defaultValue // initialize the original value of the field to the default value

  def defaultValue: Seq[EnumType] = Nil

  /**
   * Takes the runtime class from the TypeTag supplied when the field is built.
   */
  def dbFieldClass = manifest.mirror.runtimeClass(manifest.tpe).asInstanceOf[Class[Seq[EnumType]]]

  /**
    * The Enumeration from which you pick values
    */
  val allValues: Seq[EnumType] = enum.all

  // stored as a bit set in a single long column
  def targetSQLType = Types.BIGINT

  def sourceInfoMetadata(): SourceFieldMetadata{type ST = Seq[EnumType]} = {
    val converter = new FieldConverter {
      type T = Seq[EnumType]

      def asString(v: Seq[EnumType]): String = v map (_.name) mkString ", "

      def asNodeSeq(v: Seq[EnumType]): Box[NodeSeq] = Full(Text(asString(v)))

      def asJson(v: Seq[EnumType]): Box[JsonAST.JValue] =
        // Gives the ids as a JSON array, unlike asJsonValue, which gives the combined mask as one
        // integer.
        Full(JsonAST.JArray(v.toList.map(a => JsonAST.JInt(a.id))))

      def asSeq(v: Seq[EnumType]): Box[Seq[SourceFieldInfo]] = Empty
    }

    new SourceFieldMetadataRep(name, manifest, converter)
  }

  protected def i_is_! = data
  protected def i_was_! = orgData

  override def doneWithSave() {
    orgData = data
  }

  protected def real_i_set_!(value: Seq[EnumType]): Seq[EnumType] = {
    if (value != data) {
      data = value
      // Dirty is set only on a real change, so setting an equal sequence does not force the column
      // into the next save.
      dirty_?(true)
    }
    data
  }

  override def readPermission_? = true

  override def writePermission_? = true

  def asJsExp: JsExp = JE.JsArray(get.map(v => JE.Num(v.id)): _*)

  def asJsonValue: Box[JsonAST.JValue] = Full(JsonAST.JInt(toLong))

  def real_convertToJDBCFriendly(value: Seq[EnumType]): Object = toLong(value): java.lang.Long

  /**
    * The bit that represents the given enum id
    */
  private def rot(in: Int): Long = 1L << in.toLong

  private def toLong: Long = toLong(get)
  /**
   * Adds one bit per value, so ids 0 and 2 give 1 + 4 = 5.
   */
  private def toLong(value: Seq[EnumType]): Long = value.foldLeft(0L)((acc, v) => acc + rot(v.id))

  def fromLong(in: Long): Seq[EnumType] = {
    // Output follows the order of validValues, not insertion order, and ids whose bits are clear
    // are dropped; 5 keeps the values with ids 0 and 2.
    enum.validValues.filter(v => (in & rot(v.id)) != 0L)
  }

  def jdbcFriendly(field: String): Object = toLong: java.lang.Long

  override def jdbcFriendly: Object = toLong: java.lang.Long

  /**
   * List cases must stay ahead of the general Seq case. A list whose first element is a number or
   * string is read as a mask from that element alone.
   */
  override def setFromAny(in: Any): Seq[EnumType] = in match {
    // Numeric and option inputs are read as masks: Some(3) selects ids 0 and 1, and None clears
    // the field.
    case JsonAST.JInt(bi) => this.set(fromLong(bi.longValue))
    case n: Long => this.set(fromLong(n))
    case n: Number => this.set(fromLong(n.longValue))
    case (n: Number) :: _ => this.set(fromLong(n.longValue))
    case Some(n: Number) => this.set(fromLong(n.longValue))
    case None => this.set(Nil)
    // A string head is parsed with Helpers.toLong, so List("5") selects ids 0 and 2.
    case (s: String) :: _ => this.set(fromLong(Helpers.toLong(s)))
    // Any other sequence is taken as enum values as given, with no decoding.
    case seq: Seq[_] => this.set(seq.asInstanceOf[Seq[EnumType]])
    case null => this.set(Nil)
    case s: String => this.set(fromLong(Helpers.toLong(s)))
    case o => this.set(fromLong(Helpers.toLong(o)))
  }

  /**
    * Append an Enum value to the list
    */
  def +=(in: EnumType): Seq[EnumType] = set(i_is_! :+ in)

  /**
    * Append a Seq to the list
    */
  def ++=(in: Seq[EnumType]): Seq[EnumType] = set(i_is_! ++ in)

  protected def i_obscure_!(in: Seq[EnumType]) = Nil

  def buildSetActualValue(accessor: Method, data: AnyRef, columnName: String):
  (T, AnyRef) => Unit = {
    def setter(target: T, data: AnyRef): Unit =
      doField(target, accessor, {
        // Decodes with this prototype field's fromLong and writes through st, so the loaded value
        // is stored as both current and original. A null column gives defaultValue.
        case f: MappedCustomEnumListField[T, EnumType, ENUM] => f.st(if (data eq null) defaultValue else this.fromLong(Helpers.toLong(data)))
      })
    setter
  }

  def buildSetLongValue(accessor: Method, columnName: String):
  (T, Long, Boolean) => Unit = {
    def setter(target: T, data: Long, isNull: Boolean): Unit =
      doField(target, accessor, {
        case f: MappedCustomEnumListField[T, EnumType, ENUM] => f.st(if (isNull) defaultValue else this.fromLong(data))
      })
    setter
  }

  def buildSetStringValue(accessor: Method, columnName: String):
  (T, String) => Unit = {
    def setter(target: T, data: String): Unit =
      doField(target, accessor, {
        case f: MappedCustomEnumListField[T, EnumType, ENUM] => f.st(if (data eq null) defaultValue else this.fromLong(Helpers.toLong(data)))
      })
    setter
  }

  def buildSetDateValue(accessor: Method, columnName: String):
  (T, Date) => Unit = {
    def setter(target: T, data: Date): Unit =
      doField(target, accessor, {
        case f: MappedCustomEnumListField[T, EnumType, ENUM] => f.st(if (data eq null) defaultValue else this.fromLong(Helpers.toLong(data)))
      })
    setter
  }

  def buildSetBooleanValue(accessor: Method, columnName: String):
  (T, Boolean, Boolean) => Unit =
    (inst, v, isNull) => doField(inst, accessor, {
      // Boolean column values are ignored, and the field is always reset to defaultValue.
      case f: MappedCustomEnumListField[T, EnumType, ENUM] => f.st(defaultValue)
    })

  private def st(in: Seq[EnumType]) {
    data = in
    orgData = in
  }

  /**
   * The column type comes from the driver's enumListColumnType, followed by whatever
   * notNullAppender adds.
   */
  def fieldCreatorString(dbType: DriverType, colName: String): String = colName + " " + dbType.enumListColumnType + notNullAppender()

  override def get_? : Box[Seq[EnumType]] = get match {
    // An empty selection reads as Empty, so callers see no value rather than Full(Nil).
    case e if e == Nil => Empty
    case vSeq => Full(vSeq)
  }

  def defaultErrorMsg: String = {
    S ? "please.select.partial" + " " + displayName
  }

  def getValue(i:Int): EnumType = enum(i)

  override def validValues = enum.validValues

  override def validations =
    ((vSeq: Seq[EnumType]) => isValid_?(vSeq)) ::
      super.validations

  /**
   * The distinct filter runs before the inherited filters on every set.
   */
  override def setFilter =
    ((vSeq: Seq[EnumType]) => distinct(vSeq)) ::
      super.setFilter

}
