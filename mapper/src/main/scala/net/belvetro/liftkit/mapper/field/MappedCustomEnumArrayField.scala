package net.belvetro.liftkit.mapper.field

import java.lang.reflect.Method

import scala.collection.JavaConverters._
import scala.xml.{NodeSeq, Text}

import net.belvetro.liftkit.common.CustomEnum
import net.liftweb.common.{Box, Empty, Full}
import net.liftweb.db.DB
import net.liftweb.http.S
import net.liftweb.http.js.{JE, JsExp}
import net.liftweb.json.JsonAST._
import net.liftweb.mapper._
import net.liftweb.util.Helpers.tryo
import net.liftweb.util.{FieldConverter, HtmlHelpers, SourceFieldInfo, SourceFieldMetadata, SourceFieldMetadataRep}

/**
 * A field that holds a Seq[EnumType], representing the selected values, persisted as a Postgres int4[].
 *
 * @tparam T The containing type; should be a subclass of [[net.liftweb.mapper.Mapper]]
 * @tparam EnumType: The contained type; will be [[net.belvetro.liftkit.common.CustomEnum#Value]]
 * @tparam ENUM: The enclosing enum.
 */
abstract class MappedCustomEnumArrayField[T <: Mapper[T], EnumType <: CustomEnum[EnumType]#Value, ENUM <: CustomEnum[EnumType]]
  (val fieldOwner: T, val enum: ENUM)(implicit val manifest: reflect.runtime.universe.TypeTag[Seq[EnumType]])
  extends MappedField[Seq[EnumType], T] with EnumList[T, EnumType] with Validatable[Seq[EnumType], T] with HtmlHelpers {

  private var data: Seq[EnumType] = defaultValue // initial value
  private var orgData: Seq[EnumType] = defaultValue // originally read value

  def defaultValue: Seq[EnumType] = Nil

  /**
   * Should return the runtime class of the field type.
   */
  def dbFieldClass = manifest.mirror.runtimeClass(manifest.tpe).asInstanceOf[Class[Seq[EnumType]]]

  /**
   * The JDBC SQL Type
   * @return the SQL Type from [[java.sql.Types]].
   */
  def targetSQLType = java.sql.Types.ARRAY

  /**
   * Returns the metadata about this field -- used primarily in conjunction with CRUDify and Proto*
   */
  def sourceInfoMetadata(): SourceFieldMetadata {type ST = Seq[EnumType]} = SourceFieldMetadataRep(name, manifest, new FieldConverter {
    type T = Seq[EnumType]

    // Names joined in order, e.g. values named Red and Blue become "Red, Blue".
    def asString(v: Seq[EnumType]): String = v.map(_.name).mkString(", ")

    def asNodeSeq(v: Seq[EnumType]): Box[NodeSeq] = Full(Text(asString(v)))

    // JSON carries ids, not names, matching asJsonValue.
    def asJson(v: Seq[EnumType]): Box[JValue] = Full(JArray(v.toList.map(x => JInt(x.id))))

    def asSeq(v: Seq[EnumType]): Box[Seq[SourceFieldInfo]] = Empty
  })

  protected def i_is_! = data

  protected def i_was_! = orgData

  override def doneWithSave() {
    // The saved value becomes the new baseline for i_was_! and later dirty checks.
    orgData = data
  }

  /**
   * Set the value. Override point.
   */
  protected def real_i_set_!(value: Seq[EnumType]): Seq[EnumType] = {
    // Seq equality is structural, so setting an equal list does not mark the field dirty.
    if (value != data) {
      data = value
      dirty_?(true)
    }
    data
  }

  /**
   * Test the read permission
   */
  override def readPermission_? = true

  /**
   * Test the write permission
   */
  override def writePermission_? = true

  /**
   * Present the field as a JsExp... the JSON representation of the field
   */
  def asJsExp: JsExp = JE.JsArray(get.map(v => JE.Num(v.id)): _*)

  /**
   * Return the field as a JSON
   */
  def asJsonValue: Box[JValue] = Full(JArray(get.map(v => JInt(v.id)).toList))

  private def asJavaArray(value: Seq[EnumType]) = value.asJava.toArray

  /**
   * Change the value to be appropriate for JDBC (if necessary)
   */
  def real_convertToJDBCFriendly(value: Seq[EnumType]): AnyRef =
    // With no current connection this binds null. Ids are stored in list order, e.g. values with
    // ids 3 and 1 become int4 {3,1}.
    DB.currentConnection.map(conn => conn.connection.createArrayOf("int4", value.map(_.id).asJava.toArray)).openOr(null)

  def jdbcFriendly(field: String): AnyRef = real_convertToJDBCFriendly(get)

  /**
   * Given a JSON value, coerce it into
   * the native type for the Field, and set the field to the coerced value
   */
  override def setFromAny(in: Any): Seq[EnumType] = {
    // sets the single value with the given id; an unknown id leaves an empty result
    def setFromInt(i: Int): Seq[EnumType] = tryo(set(Seq(enum.apply(i)))) openOr Seq.empty[EnumType]
    // sets one value per id, in list order; an unknown id leaves an empty result
    def setFromInts(ids: List[Any]): Seq[EnumType] =
      tryo(set(ids.map(i => enum.apply(net.liftweb.util.Helpers.toInt(i))))) openOr Seq.empty[EnumType]

    // JInt must precede Number, and the erased Seq[EnumType] pattern catches any Seq not matched
    // above, including Nil, which clears the field.
    in match {
      case JInt(num) => setFromInt(num.intValue)
      // Longs outside the Int range wrap on toInt rather than failing.
      case l: Long => setFromInt(l.toInt)
      case n: Number => setFromInt(n.intValue)
      // A list of numbers or strings is read as ids, one value each.
      case ids @ (_: Number) :: _ => setFromInts(ids)
      case Some(n: Number) => setFromInt(n.intValue)
      case None => this.set(Nil)
      case ids @ (_: String) :: _ => setFromInts(ids)
      case seq: Seq[EnumType @unchecked] => this.set(seq)
      case null => this.set(Nil)
      case n: String => setFromInt(net.liftweb.util.Helpers.toInt(n))
      case o => setFromInt(net.liftweb.util.Helpers.toInt(o))
    }
  }

  /**
   * Add a single EnumType to the list of Selects
   */
  def +=(in: EnumType): Seq[EnumType] = this.set(i_is_! :+ in)

  /**
   * Add a list of EnumTypes to the existing list of Selects
   */
  def ++=(in: Seq[EnumType]): Seq[EnumType] = this.set(i_is_! ++ in)

  /**
   * The obscured form is always empty, whatever the input.
   */
  protected def i_obscure_!(in: Seq[EnumType]) = Nil

  /**
   * Sets both copies so a freshly loaded field is not dirty.
   */
  private def st(in: Seq[EnumType]) = {
    data = in;
    orgData = in
  }

  /**
   * Called after the field is filled from the database.  This allows
   * us to create Mapper fields that are based on columns in the database but
   * are not based on MappedField
   */
  def buildSetActualValue(accessor: Method, data: AnyRef, columnName: String): (T, AnyRef) => Unit = {
    (inst: T, v: AnyRef) => {
      doField(inst, accessor, {
        // v must be null or a java.sql.Array; any other value fails this match.
        case f: MappedCustomEnumArrayField[T, EnumType, ENUM] => v match {
          case null => f.st(Seq.empty)
          case a: java.sql.Array => {
            // Expects the driver to return boxed Integers, as it does for an int4[] column.
            val intSeq = a.getArray.asInstanceOf[Array[java.lang.Integer]].toSeq
            // Ids with no matching enum value are silently dropped, so a stored {1, 99} with no
            // value 99 loads as just the value with id 1.
            f.st(intSeq.flatMap(i => tryo(enum.apply(i))))
          }
        }
      })
    }
  }

  /**
   * Called after the field is filled from the database.  This allows
   * us to create Mapper fields that are based on columns in the database but
   * are not based on MappedField.  This method handles the case where what's
   * coming out of the database is a Long.
   */
  def buildSetLongValue(accessor: Method, columnName: String): (T, Long, Boolean) => Unit = {
    (inst: T, v: Long, isNull: Boolean) => {
      // A scalar column cannot hold this field, so the result is ignored and the default is
      // loaded.
      doField(inst, accessor, {
        case f: MappedCustomEnumArrayField[T, EnumType, ENUM] => {
          f.st(defaultValue)
        }
      })
    }
  }

  /**
   * Called after the field is filled from the database.  This allows
   * us to create Mapper fields that are based on columns in the database but
   * are not based on MappedField.  This method handles the case where what's
   * coming out of the database is a String.
   */
  def buildSetStringValue(accessor: Method, columnName: String): (T, String) => Unit = {
    (inst: T, v: String) => {
      doField(inst, accessor, {
        case f: MappedCustomEnumArrayField[T, EnumType, ENUM] => {
          f.st(defaultValue)
        }
      })
    }
  }

  /**
   * Called after the field is filled from the database.  This allows
   * us to create Mapper fields that are based on columns in the database but
   * are not based on MappedField.  This method handles the case where what's
   * coming out of the database is a Date.
   */
  def buildSetDateValue(accessor: Method, columnName: String): (T, java.util.Date) => Unit = {
    (inst: T, v: java.util.Date) => {
      doField(inst, accessor, {
        case f: MappedCustomEnumArrayField[T, EnumType, ENUM] => {
          f.st(defaultValue)
        }
      })
    }
  }

  /**
   * Called after the field is filled from the database.  This allows
   * us to create Mapper fields that are based on columns in the database but
   * are not based on MappedField.  This method handles the case where what's
   * coming out of the database is a Boolean.
   */
  def buildSetBooleanValue(accessor: Method, columnName: String): (T, Boolean, Boolean) => Unit = {
    (inst: T, v: Boolean, isNull: Boolean) => {
      doField(inst, accessor, {
        case f: MappedCustomEnumArrayField[T, EnumType, ENUM] => {
          f.st(defaultValue)
        }
      })
    }
  }

  /**
   * Given the driver type, return the string required to create the column in the database
   */
  def fieldCreatorString(dbType: DriverType, colName: String): String =
    colName + " int4[]" + notNullAppender()

  /**
   * An empty selection counts as no value.
   */
  override def get_? = get match {
    case Nil => Empty
    case xs => Full(xs)
  }

  def defaultErrorMsg = S.?("please.select.partial") + " " + displayName

  def getValue(i: Int) = enum.apply(i)

  val allValues: Seq[EnumType] = enum.all

  override def validValues = enum.validValues

  override def validations = isValid_? _ :: super.validations

  override def setFilter = distinct _ :: super.setFilter
}
