package net.belvetro.liftkit.mapper.field

import net.liftweb.common._
import net.liftweb.http.js._
import net.liftweb.json.JsonAST.{JNull, JInt, JValue}
import net.liftweb.mapper._
import net.liftweb.util.HtmlHelpers
import net.liftweb.util.Helpers._

abstract class MappedForeignField[T <: Mapper[T], R, RelationType]
                                 (_owner: T, _relationOn: MappedField[RelationType, T])
  extends MappedLong[T](_owner) with Validatable[Long, T] with HtmlHelpers with Foreigner {

  /**
   * Only a positive key counts as set; zero or a negative value is treated as no relation.
   */
  def defined_? = i_is_! > 0

  def relation: PartialFunction[RelationType, ForeignRelation[_]]

  def obj = {
    // The relation is picked from the current value of the relation field; if no case matches, obj
    // is Empty.
    if (relation.isDefinedAt(_relationOn.get))
      relation(_relationOn.get).retrieve(i_is_!)
    else
      Empty
  }

  def related: Box[R] = obj flatMap { m => tryo { m.asInstanceOf[R] } }

  /**
   * An unset key is written as SQL NULL rather than 0.
   */
  override def jdbcFriendly(field: String) = if (defined_?) new java.lang.Long(i_is_!) else null
  override def jdbcFriendly = if (defined_?) new java.lang.Long(i_is_!) else null
  override def dbIndexed_? = true

  override def asJsExp: JsExp = if (defined_?) super.asJsExp else JE.JsNull
  override def asJsonValue: Box[JValue] = if (defined_?) super.asJsonValue else Full(JNull)

  override def setFromAny(in: Any) = in match {
    // A JSON null stores 0, which defined_? reads as unset, so it is written back out as null.
    case JNull => this set 0
    case JInt(num) => this set num.longValue
    case f: ForeignRelation[_] => this set f.fKey.get
    case _ => super.setFromAny(in)
  }

  /**
   * Set from other ForeignRelation
   *
   * @param r ForeignRelation
   */
  def apply(r: ForeignRelation[_]): T = {
    this set r.fKey.get
    this.fieldOwner
  }

  override def toString() = if (defined_?) super.toString else "NULL"
}

/**
 * Exposes the related record of anything that defines `obj`.
 */
trait Foreigner extends LifecycleCallbacks {
  self: AnyRef { def obj: Box[KeyedMapper[_, _]] } =>
  def retrieve: Box[KeyedMapper[_, _]] = obj
}

/**
 * Adds convenience methods to the related model in relationships where this is the foreign model.
 *
 * @tparam T the type of the model to which this trait will be added.
 */
trait ForeignRelation[T <: LongKeyedMapper[T]] {
  self: LongKeyedMapper[T] =>

  private[field] def fKey: MappedField[Long, T] = this.primaryKeyField
  private[field] def retrieve(objId: Long): Box[LongKeyedMapper[T]] = getSingleton.find(By(fKey, objId))
}
