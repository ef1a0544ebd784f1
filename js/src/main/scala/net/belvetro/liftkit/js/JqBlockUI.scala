package net.belvetro.liftkit.js

import net.liftweb._
import common._
import http._
import js._
import JsCmds._
import JE._
import net.liftweb.util._
import Helpers._

import scala.xml._

case class JqBlockUI(toBlock: Box[String], title: NodeSeq, nsFunc: (JsExp) => NodeSeq, css: JsObj = JsObj(), onUnblock: JsCmd = Noop,
                     props: JsObj = JsObj(), wrapperClass: String = "") extends JsHelpers {

  private lazy val _html = {
    val cssClass = (if (title.isEmpty) "no-title" else "") + (if (wrapperClass.isEmpty) "" else " " + wrapperClass)

    (".dialog-wrapper [class+]" #> emptyForBlank(cssClass) andThen
    ".dialog-title" #> <div class="dialog-title">{title}</div> &
    ".dialog-content *" #> nsFunc(unblock) &
    // moves the notices container into the block message, leaving a hidden placeholder in its old spot
    "script" #> Script(
      JE.JsRaw("""(function($lm){
                 |  $('<div id="%s" style="display:none"></div>').insertBefore($lm);
                 |  $lm.empty().prependTo($('.blockMsg'))
                 |})($('#%s'))""".stripMargin.format(LiftRules.noticesContainerId + "__ph", LiftRules.noticesContainerId)
      ).cmd)
    ).apply(template)
  }

  lazy val toJsCmd = fixHtmlWithScripts(_html, (html, cmds) => {
    val onBlockCmd =
      if (cmds.nonEmpty) cmds.reduceLeft(_ & _)
      else Noop

    // an onBlock handler given in props gets the collected commands appended
    val transformed = props.props.map {
      case ("onBlock", func: AnonFunc) => ("onBlock", AnonFunc(func.applied.cmd & onBlockCmd))
      case x => x
    }

    val onBlock = transformed.find(_._1 == "onBlock") match {
      case Some(_) => Nil
      case _ => List("onBlock" -> AnonFunc(onBlockCmd))
    }

    val _props = JsObj((List[(String, JsExp)](
      "baseZ" -> Num(480),
      "fadeIn" -> Num(250),
      "fadeOut" -> Num(500)
    ) ::: transformed ::: onBlock): _*)

    val arg = JsObj("css" -> css) +* _props +* JsObj("message" -> JsRaw("$(%s)".format(html)))

    (toBlock match {
      case Full(blockElement) => Call("$(%s).block".format(blockElement.encJs), arg).cmd
      case _ => Call("$.blockUI", arg).cmd & JsRaw("$('body').addClass('has-dialog');").cmd
    }).toJsCmd
  })

  private def _onUnblock = AnonFunc("el, opts", onUnblock)

  def unblock: JsExp = toBlock match {
    case Full(blockElement) => JE.JsRaw("$(%s).unblock({ onUnblock : %s})".format(blockElement.encJs, _onUnblock.toJsCmd))
    case _ => JE.JsRaw("$('body').removeClass('has-dialog');$.unblockUI({ onUnblock : %s})".format(_onUnblock.toJsCmd))
  }

  def closeButton: NodeSeq = <div class="dialog-close-btn icon-remove" onclick={unblock.toJsCmd} title="Close"></div>

  private val template =
    <div class="blockMsgBg">
      <div class="dialog-wrapper">
        {closeButton}
        <div class="dialog-title"></div>
        <div class="dialog-content"></div>
        <script></script>
      </div>
    </div>
}
