/*
 * Int array field stored as int4[], with JSON and JavaScript output as numbers instead of strings.
 */
package net.belvetro.liftkit.mapper.field

import net.liftweb.common.Full
import net.liftweb.http.js.JE
import net.liftweb.json.JsonAST._
import net.liftweb.mapper.Mapper

abstract class MappedIntArray[T <: Mapper[T]](val fieldOwner: T)
  extends MappedArray[T, Int](
    "int4",
    convertToJson = (value: Seq[Int]) => Full(JArray(value.map(v => JInt(v)).toList)),
    convertToJsExp = (value: Seq[Int]) => JE.JsArray(value.map(v => JE.Num(v)): _*)
)
