/*
 * Long array field stored as int8[], with JSON output as JInt values and JavaScript output as
 * numbers.
 */
package net.belvetro.liftkit.mapper.field

import net.liftweb.common.Full
import net.liftweb.http.js.JE
import net.liftweb.json.JsonAST._
import net.liftweb.mapper.Mapper

abstract class MappedLongArray[T <: Mapper[T]](val fieldOwner: T)
  extends MappedArray[T, Long](
    "int8",
    convertToJson = (value: Seq[Long]) => Full(JArray(value.map(v => JInt(v)).toList)),
    convertToJsExp = (value: Seq[Long]) => JE.JsArray(value.map(v => JE.Num(v)): _*)
)
