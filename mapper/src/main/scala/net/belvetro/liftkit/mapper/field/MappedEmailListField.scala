package net.belvetro.liftkit.mapper.field

/*
 *
 * Represents a list of email addresses in a single field on a DB record.
 * - Email addresses are separated by a comma.
 *
 */
import net.belvetro.liftkit.common.StringHelpers._
import net.liftweb.common.Full
import net.liftweb.mapper._

class MappedEmailListField[FieldOwner <: Mapper[FieldOwner]](fieldOwner: FieldOwner)
  extends MappedTextField(fieldOwner) {

  /**
   * An unset value gives Nil. Entries are split on commas only, so spaces around them stay.
   */
  def toList: List[String] = this.get.box match {
    case Full(str) => str.split(",").toList
    case _ => List()
  }
}
