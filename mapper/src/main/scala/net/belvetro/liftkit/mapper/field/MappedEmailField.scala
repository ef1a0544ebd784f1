package net.belvetro.liftkit.mapper.field

/*
 *
 * Email string field, similar to MappedEmail, with its own filter/validation order
 *
 */
import net.liftweb.mapper._
import net.liftweb.http.S
import net.liftweb.util.FieldError
import xml._

class MappedEmailField[FieldOwner <: Mapper[FieldOwner]](fieldOwner: FieldOwner, maxLen: Int)
  extends MappedStringField(fieldOwner, maxLen) {

  private def isValid_?(v: String): List[FieldError] =
    // An optional field left at its default skips the address check, so blank optional emails
    // pass.
    if (!required_? && i_is_! == defaultValue) Nil
    else if (!MappedEmail.validEmailAddr_?(i_is_!))
      List(FieldError(this, Text(S.?("invalid.email.address"))))
    else Nil

  /**
   * The length check runs before the format check, ahead of inherited validations.
   */
  override def validations = valMaxLen(maxLen, S.?("email.address.too.long")) _ :: isValid_? _ :: super.validations

  // toLower is applied first, then trim, then whatever happens in super.setFilter
  override def setFilter = toLower _ :: trim _ :: super.setFilter
}
