package net.belvetro.liftkit.mapper.field

import java.lang.reflect.Method
import java.sql.Types
import java.util.Date
import scala.xml.{NodeSeq, Text, Elem}

import reflect.runtime.{universe => ru}

import net.liftweb.common._
import net.liftweb.db.DriverType
import net.liftweb.http.{S, SHtml}
import net.liftweb.http.js.JE.Num
import net.liftweb.http.js.{JsExp, JsCmds, JsCmd}
import net.liftweb.json.JsonAST.{JValue, JInt}
import net.liftweb.mapper._
import net.liftweb.util._
import net.liftweb.util.Helpers._

import net.belvetro.liftkit.common.CustomEnum

/**
 * Provides a basis for columns of custom `Enumeration`s.
 *
 * @tparam T  The owning type, a subclass of `Mapper`.
 * @tparam EnumType  The contained Enumeration.Value type.
 * @tparam ENUM  The custom Enumeration type.
 */
abstract class MappedCustomEnumField[T <: Mapper[T], EnumType <: CustomEnum[EnumType]#Value, ENUM <: CustomEnum[EnumType]](
    val fieldOwner: T, val enum: ENUM)(implicit val manifest: ru.TypeTag[EnumType])
  extends MappedField[EnumType, T]
  with Validatable[EnumType, T]
  with HtmlHelpers {

  /**
   * Both start at the first entry of enum.all, which must therefore hold at least one value.
   */
  private var data: EnumType = defaultValue
  private var orgData: EnumType = defaultValue

  def defaultValue = enum.all.head

  def dbFieldClass = manifest.mirror.runtimeClass(manifest.tpe).asInstanceOf[Class[EnumType]]

  def targetSQLType = Types.BIGINT

  def sourceInfoMetadata(): SourceFieldMetadata{type ST = EnumType} = new SourceFieldMetadataRep(name, manifest,
    new FieldConverter {
      type T = EnumType
      def asString(v: EnumType): String = v.toString
      def asNodeSeq(v: EnumType): Box[NodeSeq] = Full(Text(asString(v)))
      def asJson(v: EnumType): Box[JValue] = Full(JInt(v.id))
      def asSeq(v: EnumType): Box[Seq[SourceFieldInfo]] = Empty
    }
  )

  protected def i_is_! = data
  protected def i_was_! = orgData
  /**
   * After a save the saved value becomes the original, so i_was_! reports the persisted value.
   */
  override def doneWithSave() {
    orgData = data
  }

  /**
   * Only a changed value is stored and marks the field dirty, so setting the current value again
   * leaves the dirty flag alone.
   */
  protected def real_i_set_!(value: EnumType): EnumType = {
    if (value != data) {
      data = value
      dirty_?(true)
    }
    data
  }

  override def readPermission_? = true
  override def writePermission_? = true

  /**
   * The id is written as a java.lang.Integer, and fromInt maps it back when a row is read.
   */
  def real_convertToJDBCFriendly(value: EnumType): Object = value.id: java.lang.Integer
  def toInt: Int = get.id

  def fromInt(in: Int): EnumType = enum.apply(in)

  def jdbcFriendly(field: String) = toInt: java.lang.Integer

  override def jdbcFriendly = toInt: java.lang.Integer

  def asJsExp: JsExp = Num(get.id)

  def asJsonValue: Box[JValue] = Full(JInt(get.id))

  /**
   * Case order matters: JInt must come before the general Number case, and Some or Full holding a
   * number before the catch-all cases.
   */
  override def setFromAny(in: Any): EnumType = in match {
    case JInt(bi) => this.set(fromInt(bi.intValue))
    case n: Int => this.set(fromInt(n))
    // The Long keeps only its low 32 bits, so 4294967297L becomes id 1.
    case n: Long => this.set(fromInt(n.toInt))
    case n: Number => this.set(fromInt(n.intValue))
    case (n: Number)::_ => this.set(fromInt(n.intValue))
    case Some(n: Number) => this.set(fromInt(n.intValue))
    case Full(n: Number) => this.set(fromInt(n.intValue))
    // Absent or failed input resets the field to the default instead of leaving it unchanged.
    case None | Empty | Failure(_, _, _) => this.set(defaultValue)
    case (s: String)::_ => this.set(fromInt(Helpers.toInt(s)))
    case v if v != null && dbFieldClass.isInstance(v) => this.set(v.asInstanceOf[EnumType])
    case null => this.set(defaultValue)
    case s: String => this.set(fromInt(Helpers.toInt(s)))
    case o => this.set(fromInt(Helpers.toInt(o)))
  }

  protected def i_obscure_!(in: EnumType) = defaultValue

  /**
   * Sets both the current and the original value, so a value loaded from a row is not seen as a
   * change and does not make the field dirty.
   */
  private def st(in: EnumType) {
    data = in
    orgData = in
  }

  def buildSetActualValue(accessor: Method, data: AnyRef, columnName: String): (T, AnyRef) => Unit =
    (inst, v) => doField(inst, accessor, {
      case f: MappedCustomEnumField[T, EnumType, ENUM] => f.st(
        if (v eq null) defaultValue else fromInt(Helpers.toInt(v.toString)))
    })

  def buildSetLongValue(accessor: Method, columnName: String): (T, Long, Boolean) => Unit = {
    (inst, v, isNull) =>
      doField(inst, accessor, {
        case f: MappedCustomEnumField[T, EnumType, ENUM] =>
          f.st(if (isNull) defaultValue else fromInt(v.toInt))
      })
  }

  def buildSetStringValue(accessor: Method, columnName: String): (T, String) => Unit = {
    (inst, v) =>
      doField(inst, accessor, {
        case f: MappedCustomEnumField[T, EnumType, ENUM] =>
          f.st(if (v eq null) defaultValue else fromInt(Helpers.toInt(v)))
      })
  }

  def buildSetDateValue(accessor: Method, columnName: String): (T, Date) => Unit = {
    (inst, v) =>
      doField(inst, accessor, {
        case f: MappedCustomEnumField[T, EnumType, ENUM] =>
          f.st(if (v eq null) defaultValue else fromInt(Helpers.toInt(v)))
      })
  }

  def buildSetBooleanValue(accessor: Method, columnName: String): (T, Boolean, Boolean) => Unit = {
    (inst, v, isNull) =>
      doField(inst, accessor, {
        case f: MappedCustomEnumField[T, EnumType, ENUM] =>
          // A boolean column always loads the default value, whatever v and isNull hold.
          f.st(defaultValue)
      })
  }

  def fieldCreatorString(dbType: DriverType, colName: String): String =
    colName + " " + dbType.enumColumnType + notNullAppender()

  /**
   * Empty when the current value is not among enum.validValues, even though it is set.
   */
  override def get_? : Box[EnumType] = if (enum.validValues contains get) Full(get) else Empty

  def defaultErrorMsg = S.?("please.select.partial") + " " + displayName

  def isValid_?(v: EnumType): List[FieldError] =
    if (enum.validValues contains get) Nil
    else List(FieldError(this, Text(defaultErrorMsg)))

  override def validations = isValid_? _ :: super.validations

  /**
   * Build a list of key/value pairs suitable for passing to a select element based upon this field.
   */
  def buildDisplayList: List[(Int, String)] =
    // Options are ordered by id, not by declaration order: ids 2, 0, 1 are listed as 0, 1, 2.
    enum.all.toList.map(a => (a.id, a.toString)).sortWith(_._1 < _._1)

  override def _toForm: Box[NodeSeq] = Full(toSelect)

  /**
   * Render this field as a select element, using the default value option list and no additional
   * element attributes.
   */
  def toSelect: Elem = toSelect(Nil: _*)

  /**
   * Render this field as a select element, using the default value option list and applying the
   * provided element attributes.
   */
  def toSelect(attrs: (String, String)*): Elem = toSelect((v: EnumType) => (), attrs: _*)

  /**
   * Render this field as a select element, using the default value option list, applying the
   * provided element attributes, and calling the `onSubmit` callback when the element changes.
   */
  def toSelect(onSubmit: EnumType => Any, attrs: (String, String)*): Elem =
    // With a null value no option is preselected. The field is set before onSubmit runs, so the
    // callback already sees the new value through get.
    addCssClass(getMessageClass,
      SHtml.selectObj[Int](buildDisplayList, if (get eq null) Empty else Full(toInt),
        v => { this.set(fromInt(v)); onSubmit(fromInt(v)) }, attrs: _*))

  /**
   * Render this field as an Ajax select element, using the default value option list and no
   * additional element attributes.
   */
  def toAjaxSelect: Elem = toAjaxSelect(Nil: _*)

  /**
   * Render this field as an Ajax select element, using the default value option list and applying
   * the provided element attributes.
   */
  def toAjaxSelect(attrs: (String, String)*): Elem = toAjaxSelect((v: EnumType) => JsCmds.Noop, attrs: _*)

  /**
   * Render this field as an Ajax select element, using the default value option list, applying the
   * provided element attributes, and calling the `onChange` callback when the element changes.
   */
  def toAjaxSelect(onChange: EnumType => JsCmd, attrs: (String, String)*): Elem =
    // The field is set before onChange runs, so the JsCmd it returns can read the new value.
    SHtml.ajaxSelectObj[Int](buildDisplayList, Full(toInt), (v: Int) => { this.set(fromInt(v)); onChange(fromInt(v)) },
      attrs.map(a => a: SHtml.ElemAttr): _*)

}
