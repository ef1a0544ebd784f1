/*
 * Stores a username as a length-limited string field that must be a unique, well-formed email
 * address, rendered as an email input for login forms.
 */
package net.belvetro.liftkit.mapper.field

import scala.xml.{Elem, Text}
import net.liftweb.http.{S, SHtml}
import net.liftweb.mapper.Mapper
import net.liftweb.util.FieldError

class MappedUsernameField[FieldOwner <: Mapper[FieldOwner]](fieldOwner: FieldOwner, maxLen: Int)
    extends MappedStringField[FieldOwner](fieldOwner, maxLen) {

  def toLogin(v: String, f: String => Any): Elem =
    // A missing message class becomes an empty string, leaving just the text class.
    addCssClass(s"${getMessageClass.openOr("")} text ", SHtml.email(v, f))

  def validateLogin(v: String): List[FieldError] =
    if (net.liftweb.mapper.MappedEmail.validEmailAddr_?(v)) Nil
    else List(FieldError(this, Text(S.?("invalid.email.address"))))

  override def validations =
    valMaxLen(maxLen, S.?("email.address.too.long")) _ ::
    valUnique(S.?("unique.email.address")) _ ::
    validateLogin _ ::
    super.validations
}
