/*
 * Keeps a unique slug derived from another string field, and subclasses supply the lookup for
 * taken slugs; reset() regenerates the slug and returns the owner for chaining.
 */
package net.belvetro.liftkit.mapper.field

import net.belvetro.liftkit.common.StringHelpers
import net.liftweb.common.{Box, Full}
import net.liftweb.mapper.{MappedString, Mapper}
import net.liftweb.util.HtmlHelpers

abstract class MappedSlugField[FieldOwner <: Mapper[FieldOwner]](fieldOwner: FieldOwner, genFrom: MappedStringField[FieldOwner])
  extends MappedString[FieldOwner](fieldOwner, genFrom.maxLen) with Validatable[String, FieldOwner] with HtmlHelpers
{
  override def dbIndexed_? = true

  import StringHelpers._

  def findExisting(s: String): Box[FieldOwner]

  def reset(): FieldOwner = {
    set(genSlug)
    this.fieldOwner
  }

  private def genSlug: String = genFrom.get_? match {
    case Full(gName) => {
      // appends a counter until no existing record uses the slug
      def gen(i: Int, str: String): String = {
        // With a sluggified base s, this tries s, then s(1), s(2) and so on.
        val s = if (i > 0) s"${str.sluggify}($i)" else s"${str.sluggify}"
        findExisting(s) match {
          case Full(_) => gen(i + 1, str)
          // Empty and Failure both count as a free slug.
          case _ => s
        }
      }
      gen(0, gName)
    }
    case _ => ""
  }
}
