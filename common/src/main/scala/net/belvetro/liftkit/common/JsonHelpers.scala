/*
 * Converts any value to a lift-json JValue by its runtime type, recursing into collections and
 * falling back to its toString as a JSON string.
 */
package net.belvetro.liftkit.common

import net.liftweb.json.JsonAST.{JField, JObject, JValue}
import net.liftweb.json.JsonDSL

/**
 * Lets callers import the implicit conversion rather than mix in the trait.
 */
object JsonHelpers extends JsonHelpers

trait JsonHelpers {
  implicit def anyToJValue(a: Any): JValue =
    a match {
      case s: String => JsonDSL.string2jvalue(s)
      case bd: BigDecimal => JsonDSL.bigdecimal2jvalue(bd)
      case bi: BigInt => JsonDSL.bigint2jvalue(bi)
      case b: Boolean => JsonDSL.boolean2jvalue(b)
      case d: Double => JsonDSL.double2jvalue(d)
      case f: Float => JsonDSL.float2jvalue(f)
      case i: Int => JsonDSL.int2jvalue(i)
      case l: Long => JsonDSL.long2jvalue(l)
      case j: JObject => j
      case l: List[_] => JsonDSL.seq2jvalue(l)(anyToJValue)
      // Keys become field names through toString, so key 1 gives field "1"; this case must come
      // before Traversable, which also matches maps.
      case m: Map[_, _] => JObject(m.toList.map { case (k, v) => JField(k.toString, anyToJValue(v)) })
      case o: Option[_] => JsonDSL.option2jvalue(o)(anyToJValue)
      case t: Traversable[_] => JsonDSL.seq2jvalue(t)(anyToJValue)
      case s: Symbol => JsonDSL.symbol2jvalue(s)
      // Anything unmatched, such as a tuple, becomes its toString string.
      case _ => JsonDSL.string2jvalue(a.toString)
    }
}
