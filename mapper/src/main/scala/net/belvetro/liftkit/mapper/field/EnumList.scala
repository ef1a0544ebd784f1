/*
 * Adds multi-choice editing and validation for Lift mapper fields that hold a sequence of
 * id-bearing enum values. The form is a multi-select keyed by id, and submitted ids are turned
 * back into values through getValue before set stores them.
 */
package net.belvetro.liftkit.mapper.field

import net.liftweb.common.{Box, Full}
import net.liftweb.http.SHtml._
import net.liftweb.mapper._
import net.liftweb.util.FieldError

import scala.xml.{Elem, NodeSeq}

private[mapper] trait EnumList[T <: Mapper[T], EnumType <: AnyRef {def id: Int; def toString(): String}] {
  self: MappedField[Seq[EnumType], T] with Validatable[Seq[EnumType], T] =>

  def getValue(i: Int): EnumType

  def allValues: Seq[EnumType]

  /**
   * Ids of zero or below are dropped, so the checkbox group never offers them.
   */
  def validValues: Seq[EnumType] = allValues.filter(_.id > 0)

  /**
   * Unlike validValues, this keeps every value, sorted by ascending id, so ids 2, 0, 1 are listed
   * as 0, 1, 2.
   */
  def buildDisplayList: List[(Int, String)] = allValues.toList.map(v => (v.id, v.toString)).sortWith {
    (a, b) => a._1 < b._1
  }

  def toCheckboxGroup: ChoiceHolder[EnumType] =
    checkbox[EnumType](validValues, get, set _)

  def toSelect: Elem =
    multiSelectObj(
      buildDisplayList,
      get map (_.id),
      (v: List[Int]) => set(v map getValue),
      "class" -> (getMessageClass openOr "")
    )

  override def _toForm: Box[NodeSeq] = Full(toSelect)

  def uniqueValues_? = true

  /**
   * Only id 0 is reported here, so negative ids pass this check.
   */
  def isValid_?(vSeq: Seq[EnumType]): List[FieldError] =
    vSeq.toList.filter(_.id == 0).map(v =>
      FieldError(this, s"${'"'}${v.toString}${'"'} is an invalid option for $displayName.")
    )

  def minSelectErrMsg = s"You must select an item from $displayName."

  protected def minSelection(n: Int, errorMsg: String = minSelectErrMsg)(vSeq: Seq[EnumType]): List[FieldError] =
    // With n = 0 this check always passes.
    if (vSeq.lengthCompare(n) >= 0) Nil else List(FieldError(this, errorMsg))

  /**
   * This keeps the first occurrence of each value, in its original order.
   */
  def distinct(vSeq: Seq[EnumType]): Seq[EnumType] = if (uniqueValues_?) vSeq.distinct else vSeq
}
