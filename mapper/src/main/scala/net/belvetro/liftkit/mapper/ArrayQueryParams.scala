/*
 * Builds raw SQL query parameters that test a custom-enum array column against a list of enum
 * values, splicing each value's id into an ARRAY literal. Each method formats the field's select
 * string with a PostgreSQL array operator and wraps the result in a BySql marked as validated.
 */
package net.belvetro.liftkit.mapper

import net.liftweb.mapper.{BySql, Mapper, IHaveValidatedThisSQL}
import net.belvetro.liftkit.common.CustomEnum
import net.belvetro.liftkit.mapper.field.MappedCustomEnumArrayField

trait ArrayQueryParams {
  def ArrayContains[M <: Mapper[M], V <: Enum#Value, Enum <: CustomEnum[V]](field: MappedCustomEnumArrayField[M, V, Enum], values: V*): BySql[M] =
    new BySql("%s @> ARRAY[%s]".format(field.dbSelectString, values.map(_.id).mkString(",")),
      IHaveValidatedThisSQL("Jane Doe", "051314"))

  def ArrayDoesNotContain[M <: Mapper[M], V <: Enum#Value, Enum <: CustomEnum[V]](field: MappedCustomEnumArrayField[M, V, Enum], values: V*): BySql[M] =
    new BySql("NOT (%s @> ARRAY[%s])".format(field.dbSelectString, values.map(_.id).mkString(",")),
      IHaveValidatedThisSQL("Jane Doe", "051314"))

  /**
   * The && operator matches when any listed id is shared, while @> needs every listed id present;
   * ids 1,3 against a column holding {1,2} match here but not in ArrayContains.
   */
  def ArrayContainsAny[M <: Mapper[M], V <: Enum#Value, Enum <: CustomEnum[V]](field: MappedCustomEnumArrayField[M, V, Enum], values: V*): BySql[M] =
    new BySql("%s && ARRAY[%s]".format(field.dbSelectString, values.map(_.id).mkString(",")),
      IHaveValidatedThisSQL("Jane Doe", "051314"))
}
