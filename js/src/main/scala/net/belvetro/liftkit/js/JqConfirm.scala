package net.belvetro.liftkit.js

import net.belvetro.liftkit.common.HtmlHelpers.form
import net.liftweb.common.Empty
import net.liftweb.http.SHtml
import net.liftweb.http.js.JE._
import net.liftweb.http.js.JsCmds.{Noop, jsExpToJsCmd}
import net.liftweb.http.js.{JsCmd, JsExp, JsObj}

import scala.xml.{NodeSeq, Text}

object JqConfirm {

  def apply(title: String, ns: NodeSeq, additionalButtons: NodeSeq,
            continue: (JqConfirm) => JsCmd, props: (String, JsExp)*): (JqConfirm, JsCmd) = {
    val confirm = new JqConfirm(title, ns, continue, _ => Noop) {
      override val buttons = (cancelButton ++ continueButton) ++ additionalButtons
    }

    (confirm, jsExpToJsCmd(confirm.dialog(JsObj(props: _*))))
  }

  def apply(title: String, ns: NodeSeq, cancelContinueLabels: (String, String),
            continue: (JqConfirm) => JsCmd, props: (String, JsExp)*): (JqConfirm, JsCmd) = {
    val confirm = new JqConfirm(title, ns, continue, _ => Noop) {
      override def cancelButtonLabel = cancelContinueLabels._1
      override def continueButtonLabel = cancelContinueLabels._2
    }

    (confirm, confirm.dialog(JsObj(props: _*)).cmd)
  }

  def apply(title: String, ns: NodeSeq, continue: (JqConfirm) => JsCmd, props: (String, JsExp)*): (JqConfirm, JsCmd) = {
    val confirm = new JqConfirm(title, ns, continue, _ => Noop)

    (confirm, confirm.dialog(JsObj(props: _*)).cmd)
  }

  def alert(title: String, ns: NodeSeq, props: (String, JsExp)*): (JqConfirm, JsCmd) = {
    val confirm = new JqConfirm(title, ns, _ => Noop, _ => Noop) {
      override def continueButtonLabel = "Ok"
      override val buttons = continueButton
    }

    (confirm, jsExpToJsCmd(confirm.dialog(JsObj(props: _*))))
  }

  def alert(title: String, ns: NodeSeq, afterClose: JsCmd, props: (String, JsExp)*): (JqConfirm, JsCmd) = {
    val confirm = new JqConfirm(title, ns, _ => Noop, _ => Noop) {
      override def continueButtonLabel = "Ok"
      override val buttons = continueButton
      override def dialog(css: JsObj = JsObj()): JqBlockUI = {
        _dialog = new JqBlockUI(Empty, Text(title),
          (unblock: JsExp) => SHtml.ajaxForm(
            <div>{ <p>{ns}</p> :+ <div class="dialog-buttons">{buttons}</div> }</div>,
            jsExpToJsCmd(unblock)
          ),
          confirmationCss +* css,
          afterClose
        )
        _dialog
      }
    }

    (confirm, jsExpToJsCmd(confirm.dialog(JsObj(props: _*))))
  }
}

class JqConfirm(title: String, ns: NodeSeq,
                continue: (JqConfirm) => JsCmd, cancel: (JqConfirm) => JsCmd) {

  protected var _dialog: JqBlockUI = null

  protected val confirmationCss = JsObj(
    "width" -> Num(352),
    "height" -> Str("auto"),
    "minHeight" -> Num(100)
  )

  def cancelButtonLabel = "Cancel"
  def cancelButton = form.ajaxSubmitButton(Text(cancelButtonLabel), () => close(), ("class" -> "btn mediumBlue"))

  def continueButtonLabel = "Continue"
  def continueButton =
    form.ajaxSubmitButton(Text(continueButtonLabel), () => continue(this), "class" -> "btn mediumBlue", "style" -> "margin-left:10px;")

  val buttons: NodeSeq = cancelButton ++ continueButton

  def close() = _dialog.unblock.cmd & cancel(this)

  def dialog(css: JsObj = JsObj()) = {
    _dialog = new JqBlockUI(Empty, Text(title),
      (unblock: JsExp) => SHtml.ajaxForm(
        <div>{ <p>{ns}</p> :+ <div class="dialog-buttons">{buttons}</div> }</div>,
        jsExpToJsCmd(unblock)
      ),
      confirmationCss +* css
    )
    _dialog
  }
}
