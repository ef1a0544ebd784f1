package net.belvetro.liftkit.mapper.field

import net.liftweb.common.{Box, Empty, Full}
import net.liftweb.http.SHtml
import net.liftweb.http.SHtml.ElemAttr
import net.liftweb.http.S.?
import net.liftweb.http.js.{JsCmd, JsCmds}
import net.liftweb.mapper._
import net.liftweb.util.{FieldError, HtmlHelpers}

import scala.xml.{Elem, Text}

object EnumColumnTypes {

  abstract class MappedEnumField[FieldOwner <: Mapper[FieldOwner], ENUM <: Enumeration]
  (fieldOwner: FieldOwner, enum: ENUM)(implicit override val manifest: reflect.runtime.universe.TypeTag[ENUM#Value])
    extends MappedEnum[FieldOwner, ENUM](fieldOwner, enum) with Validatable[ENUM#Value, FieldOwner] with HtmlHelpers {

    def defaultErrorMsg = s"${?("please.select.partial")} $displayName"

    override def buildDisplayList: List[(Int, String)] =
      // Options are listed in ascending id order, pairing each id with the value's name.
      enum.values.toList.map(v => (v.id, v.toString)).sortWith(_._1 < _._1)

    /**
     * returns Full(enumInstance) if the field is not set to the default value, otherwise returns Empty
     *
     * @return Full(enumInstance) if the field is not set to the default value, otherwise returns Empty
     */
    override def get_? : Box[ENUM#Value] = if (get.id == 0) Empty else Full(get)

    /**
     * Check to make sure the item is not the default (id 0)
     */
    def isValid_?(v: Enumeration#Value): List[FieldError] =
      // Id 0 counts as "nothing selected", so an enum whose only or first value has id 0 can never
      // pass this check.
      if (v.id == 0) List(FieldError(this, Text(defaultErrorMsg))) else Nil

    /**
     * Prepended, so the default-value check runs before any inherited validations.
     */
    override def validations: List[ENUM#Value => List[FieldError]] = isValid_? _ :: super.validations

    def toSelect: Elem = toSelect(Nil: _*)

    def toSelect(attrs: (String, String)*): Elem = toSelect((v: ENUM#Value) => (), attrs: _*)

    def toSelect(onSubmit: ENUM#Value => Any, attrs: (String, String)*): Elem =
      // With no value set, no option is preselected; otherwise the current id is.
      addCssClass(getMessageClass, SHtml.selectObj(buildDisplayList, if (get == null) Empty else Full(toInt), (v: Int) => {
        val e = fromInt(v)
        // The field is set before the callback runs, so onSubmit sees the new value.
        this.set(e)
        onSubmit(e)
      }, attrs: _*))

    def toAjaxSelect(onChange: ENUM#Value => JsCmd, attrs: (String, String)*): Elem =
      SHtml.ajaxSelectObj(buildDisplayList, Full(toInt), (v: Int) => {
        this.set(fromInt(v))
        onChange(fromInt(v))
      }, attrs.map(a => a: ElemAttr): _*)

    def toAjaxSelect(attrs: (String, String)*): Elem = toAjaxSelect((v: ENUM#Value) => JsCmds.Noop, attrs: _*)
  }

  class MappedEnumListField[FieldOwner <: Mapper[FieldOwner], ENUM <: Enumeration]
  (fieldOwner: FieldOwner, override val enum: ENUM)(implicit override val manifest: reflect.runtime.universe.TypeTag[Seq[ENUM#Value]])
    extends MappedEnumList[FieldOwner, ENUM](fieldOwner, enum) with EnumList[FieldOwner, ENUM#Value] with Validatable[Seq[ENUM#Value], FieldOwner] with HtmlHelpers {
    def getValue(i: Int): ENUM#Value =
      enum(i)

    val allValues: Seq[ENUM#Value] =
      // The cast is needed because enum.values yields the general Enumeration#Value type rather
      // than ENUM#Value.
      enum.values.toSeq.map(_.asInstanceOf[ENUM#Value])

    def defaultErrorMsg = s"${?("please.select.partial")} $displayName"

    /**
     * Validate the field
     *
     * @return a list of validation issues... empty list if the field is valid
     */
    override def validations: List[Seq[ENUM#Value] => List[FieldError]] = isValid_? _ :: super.validations

    /**
     * Perform the following filtering functions on set...
     *
     * distinct
     */
    override def setFilter: List[Seq[ENUM#Value] => Seq[ENUM#Value]] = distinct _ :: super.setFilter
  }
}
