/*
 * Stores an HTML node sequence on a Mapper record, saving it as serialized HTML5 text and parsing
 * it back on load. Two lazy holders keep the current value and the last saved value. Setting a
 * value marks the field dirty, doneWithSave copies the current value into the saved one, and each
 * database setter writes both holders. Text from forms, JSON or JDBC all goes through parse, and
 * text that fails to parse becomes an empty sequence.
 */
package net.belvetro.liftkit.mapper.field

import java.lang.reflect.Method
import java.sql.Types
import java.util.Date

import net.liftweb.common.{Box, Empty, Failure, Full}
import net.liftweb.http.SHtml.textarea
import net.liftweb.http.js.JE.Str
import net.liftweb.http.js.JsExp
import net.liftweb.json.JsonAST.{JNull, JString, JValue}
import net.liftweb.mapper._
import net.liftweb.util.Helpers.addCssClass
import net.liftweb.util._

import scala.reflect.runtime.universe._
import scala.xml.{Elem, Group, NodeSeq}

abstract class MappedNodeSeqField[T <: Mapper[T]](val fieldOwner: T)
                                                 (implicit val manifest: TypeTag[NodeSeq])
    extends MappedField[NodeSeq, T] with Validatable[NodeSeq, T]
{
  private val data = FatLazy(defaultValue)
  private val orgData = FatLazy(defaultValue)

  // Parses a saved fragment back into the same nodes, without a document around them
  private def parse(s: String): Box[NodeSeq] = Html5.parse("<div>" + s + "</div>").map(d => NodeSeq.fromSeq(d.child))

  /**
   * Only data changes here, so i_was_! keeps returning the pre-edit value until doneWithSave
   * copies data into orgData.
   */
  override protected def real_i_set_!(value: NodeSeq): NodeSeq = {
    data() = value
    dirty_?( true )
    value
  }

  def toTextarea: Elem = {
    // The textarea shows the nodes as HTML5 text, and the posted string comes back through
    // setFromAny, which parses it into nodes again.
    addCssClass(getMessageClass openOr "", textarea(Html5.toString(new Group(this.get)), setFromAny _))
  }

  def dbFieldClass = classOf[NodeSeq]

  def targetSQLType = Types.VARCHAR
  def sourceInfoMetadata(): SourceFieldMetadata {type ST = NodeSeq} = SourceFieldMetadataRep(
    name,
    this.manifest,
    new FieldConverter {
      type T = NodeSeq

      def asString(v: NodeSeq): String = v.toString

      // An empty sequence gives Empty rather than Full(NodeSeq.Empty), and asJson follows the same
      // rule.
      def asNodeSeq(v: NodeSeq): Box[NodeSeq] = if (v.isEmpty) Empty else Full(v)

      def asJson(v: NodeSeq): Box[JValue] = if (v.isEmpty) Empty else Full(JString(v.toString))

      def asSeq(v: NodeSeq): Box[Seq[SourceFieldInfo]] = Empty
    }
  )

  def defaultValue = NodeSeq.Empty

  override def writePermission_? = true
  override def readPermission_? = true

  protected def i_is_! = data.get
  protected def i_was_! = orgData.get
  override def doneWithSave() { orgData.setFrom(data) }

  def asJsExp: JsExp = Str(get.toString)
  def asJsonValue: Box[JValue] = Full(get match {
    case null => JNull
    case ns => JString(ns.toString)
  })

  protected def i_obscure_!(in: NodeSeq) = NodeSeq.Empty

  /**
   * Case order matters because a NodeSeq is also a Seq, so the NodeSeq case must come before the
   * Seq case. For example, JString("<p>a</p>") is wrapped as "<div><p>a</p></div>", and the stored
   * value is that div's single p child.
   */
  override def setFromAny(in: Any): NodeSeq = in match {
    case JNull => this.set(null)
    case JString(s) => this.set(parse(s) openOr NodeSeq.Empty)
    case ns: NodeSeq => this.set(ns)
    case seq: Seq[_] if seq.nonEmpty => setFromAny(seq.head)
    case (s: String) :: _ => this.set(parse(s) openOr NodeSeq.Empty)
    case h :: _ => setFromAny(h)
    case null => this.set(null)
    case s: String => this.set(parse(s) openOr NodeSeq.Empty)
    case Some(s: String) => this.set(parse(s) openOr NodeSeq.Empty)
    case Full(s: String) => this.set(parse(s) openOr NodeSeq.Empty)
    case None | Empty | Failure(_, _, _) => this.set(null)
    case o => this.set(parse(o.toString) openOr NodeSeq.Empty)
  }

  def jdbcFriendly(field: String) = real_convertToJDBCFriendly(data.get)
  /**
   * Wrapping the nodes in a Group serializes several sibling nodes as one fragment without an
   * extra element, and a null value becomes SQL null.
   */
  def real_convertToJDBCFriendly(value: NodeSeq): AnyRef = if (value eq null) null else Html5.toString(new Group(value))

  def buildSetActualValue(accessor: Method, inst: AnyRef, columnName: String): (T, AnyRef) => Unit = {
    (inst: T, v: AnyRef) =>
      doField(inst, accessor,
        { case f: MappedNodeSeqField[T] =>
          // A null column value stays null instead of becoming an empty sequence.
          val toSet = v match {
            case _ if v eq null => null
            case ns: NodeSeq => ns
            case s: String => parse(s) openOr NodeSeq.Empty
            case bs: Array[Byte] => parse(new String(bs, "UTF-8")) openOr NodeSeq.Empty
            // Clob positions start at 1, and the length is narrowed to Int before reading.
            case clob: java.sql.Clob => parse(clob.getSubString(1, clob.length.toInt)) openOr NodeSeq.Empty
            case _ => parse(v.toString) openOr NodeSeq.Empty
          }
          // Both holders get the loaded value, so it also counts as the saved state.
          f.data() = toSet
          f.orgData() = toSet
        }
      )
  }

  def buildSetLongValue(accessor: Method, columnName: String): (T, Long, Boolean) => Unit = {
    (inst: T, v: Long, isNull: Boolean) =>
      doField(inst, accessor,
        { case f: MappedNodeSeqField[T] =>
          // Numbers are parsed as text, so 42 becomes a single text node "42".
          val toSet = if (isNull) null else parse(v.toString) openOr defaultValue
          f.data() = toSet
          f.orgData() = toSet
        }
      )
  }

  def buildSetStringValue(accessor: Method, columnName: String): (T, String) => Unit = {
    (inst: T, v: String) =>
      doField(inst, accessor,
        { case f: MappedNodeSeqField[T] =>
          val toSet = if (v eq null) null else parse(v) openOr defaultValue
          f.data() = toSet
          f.orgData() = toSet
        }
      )
  }

  def buildSetDateValue(accessor: Method, columnName: String): (T, Date) => Unit = {
    (inst: T, v: Date) =>
      doField(inst, accessor,
        { case f: MappedNodeSeqField[T] =>
          // The date is first formatted as text with the shared full date-time formatter and then
          // parsed like any other string.
          val toSet = if (v eq null) null else parse(net.belvetro.liftkit.common.date.Helpers.java.fullDateTime.format(v)) openOr defaultValue
          f.data() = toSet
          f.orgData() = toSet
        }
      )
  }

  def buildSetBooleanValue(accessor: Method, columnName: String): (T, Boolean, Boolean) => Unit = {
    (inst: T, v: Boolean, isNull: Boolean) =>
      doField(inst, accessor,
        { case f: MappedNodeSeqField[T] =>
          val toSet = if (isNull) null else parse(String.valueOf(v)) openOr defaultValue
          f.data() = toSet
          f.orgData() = toSet
        }
      )
  }

  /**
   * The column is created with the driver's CLOB type plus the not-null suffix when one applies.
   */
  def fieldCreatorString(dbType: DriverType, colName: String): String = colName + " " + dbType.clobColumnType + notNullAppender()
}
