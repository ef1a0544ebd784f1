package net.belvetro.liftkit.mapper.field

import net.liftweb.http.{S, SHtml}
import net.liftweb.mapper.{MappedPassword, Mapper}
import net.liftweb.util.{FieldError, HtmlHelpers}

import scala.xml.{Elem, NodeSeq, Text}

/**
 * Applies "password" css class to both of the inputs.
 * Applies everything from Validatable (and enables unique error messaging on the field).
 */
class MappedPasswordField[FieldOwner <: Mapper[FieldOwner]](fieldOwner: FieldOwner) extends MappedPassword(fieldOwner)
with Validatable[String, FieldOwner] with HtmlHelpers {

  override def validate =
    super.validate match {
      case FieldError(f, Text(msg)) :: Nil if S.?("password.too.short") == msg => List(FieldError(f, Text(S.?("password.too.short"))))
      case errors => errors
    }

  private def pwInput(funcName: String, n: String, placeholder: String = "") =
    addCssClass(getMessageClass openOr "", <input type="password" class="textbox password" id={funcName + n} name={funcName} placeholder={placeholder}/>)

  def toInput: NodeSeq = S.fmapFunc(S.AFuncHolder.listStrToAF(setFromAny)) {
    funcName =>
      <div id="password1_wrap">
        <label for={funcName + "1"}>{S.?("password")}</label>{pwInput(funcName, "1", S ? "password")}
      </div>
      <div id="password2_wrap">
        <label for={funcName + "2"}>{S.?("repeat.password")}</label>{pwInput(funcName, "2", S ? "repeat.password")}
      </div>
  }

  def toInputs =
    S.fmapFunc(S.AFuncHolder.listStrToAF(setFromAny)) {
      funcName =>
        (pwInput(funcName, "1"), pwInput(funcName, "2"))
    }

  def toLogin(v: String, f: (String) => Any, attrs: (String, String)*): Elem = addCssClass(getMessageClass openOr "", SHtml.password(v, f, attrs: _*))
  def validateLogin(v: String) = if (v.isEmpty) List(FieldError(this, Text(S ? "password.required"))) else Nil
}
