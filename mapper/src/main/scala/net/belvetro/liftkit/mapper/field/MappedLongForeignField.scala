package net.belvetro.liftkit.mapper.field

import scala.xml.Elem

import net.liftweb._
import common._

import http._
import js._

import mapper._
import util._

class MappedLongForeignField[FieldOwner <: Mapper[FieldOwner], Foreign <: KeyedMapper[Long, Foreign]]
  (fieldOwner: FieldOwner, _foreign: => KeyedMetaMapper[Long, Foreign])
  extends MappedLongForeignKey[FieldOwner, Foreign](fieldOwner, _foreign)
  with Validatable[Long, FieldOwner] with HtmlHelpers with Foreigner {

  def defaultErrorMsg = displayName +" is required."

  /*
  * Get the id, or Empty if the id is 0
  */
  override def get_? : Box[Long] = get match {
    case 0L => Empty
    case id => Full(id)
  }

  def getOrElse[V](v: V): Either[V, Long] = get match {
    case 0L => Left(v)
    case id => Right(id)
  }

  def toSelect(defaultItem: Box[String] = Empty): Elem =
    (for (vals <- validSelectValues; if vals.nonEmpty)
    yield SHtml.selectObj(defaultItem.map(d => List((0L, d)) ++ vals).openOr(vals),
        if (get == 0L) Empty else Full(get),
        (v: Long) => set(v),
        getMessageClass.toSeq.map(c => ("class" -> c): SHtml.ElemAttr): _*
    )) openOr <select><option>No Values Specified</option></select>

  def toAjaxSelect(defaultItem: Box[String] = Empty, onSelect: Long => JsCmd): Elem =
    (for (vals <- validSelectValues; if vals.nonEmpty)
    yield SHtml.ajaxSelectObj(defaultItem.map(d => List((0L, d)) ++ vals).openOr(vals),
        if (get == 0L) Empty else Full(get),
      (selected: Long) => { set(selected); onSelect(selected) },
      getMessageClass.toSeq.map(c => ("class" -> c): SHtml.ElemAttr): _*
    )) openOr <select><option>No Values Specified</option></select>

  // fails when the referenced object can't be found
  override val valHasObj: Long => List[FieldError] = (v: Long) =>
    if (obj.isEmpty) List(FieldError(this, defaultErrorMsg))
    else Nil

}
