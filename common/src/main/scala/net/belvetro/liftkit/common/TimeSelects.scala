package net.belvetro.liftkit.common

import org.joda.time._
import xml._

import net.belvetro.liftkit.common.date.JodaDateHelpers._

import net.liftweb.common._
import net.liftweb.http.S._
import net.liftweb.http.SHtml._
import net.liftweb.http._
import js._
import JsCmds._
import net.liftweb.util.Helpers._
import net.liftweb.util._

trait TimeSelects {
  val _7am = new LocalTime(7, 0, 0, 0)
  val _715am = new LocalTime(7, 15, 0, 0)

  private val startTimes = times(new LocalTime(Helpers.today.getTimeInMillis)).map(t => (t, time12.print(t)))
  val selectedStartTime = ValueCell[LocalTime](_7am)
  private var _endLocalTimes: Seq[LocalTime] = times from selectedStartTime.get
  private val endTimes = selectedStartTime.lift { start: LocalTime =>
    _endLocalTimes = times from start
    _endLocalTimes.map(t => (t.getMillisOfDay.toString, time12.print(t)))
  }
  val selectedEndTime = ValueCell[LocalTime](_endLocalTimes(0))

  def startTimeSelect (initialValue: Box[LocalTime] = Full(selectedStartTime.get)): Elem =
  {
    // side-effect the selected start time
    initialValue.foreach(selectedStartTime.set(_))

    ajaxSelectObj(startTimes, initialValue, {
      newTime: LocalTime =>
        selectedStartTime.set(newTime)
        Noop
    })
  }

  def endTimeSelect (in: NodeSeq, initialValue: Box[LocalTime], callback: JsCmd, attrs: (String, String)*): NodeSeq = {
    // side-effect the default end time, if it's here
    initialValue.map { newTime => selectedEndTime.set(newTime) }

    /** Builds the select through WiringUI, so its options follow the selected start time.
      */
    import Helpers.{eq =>_,_}
    import SHtml._

    WiringUI.toNode(in, endTimes, (id: String, firstRender: Boolean, cmd: JsCmd) => cmd & callback) {
      (opts, ignore) =>

        val deflt = selectedEndTime.get.getMillisOfDay.toString
        val func: AFuncHolder = SFuncHolder { s => 
        tryo(new LocalTime().withMillisOfDay(s.toInt)).map{ newTime =>
          selectedEndTime.set(newTime)
        }.openOr(S.error("Invalid End Time"))
        }

        fmapFunc(func) {
          funcName =>
            attrs.foldLeft(<select name={ funcName }>{
              opts.flatMap {
                case (value, text) =>
                  val elem: Elem = <option value={ value }>{ text }</option>
                  if (value == deflt) {
                    elem % new UnprefixedAttribute("selected", "selected", Null)
                  } else elem
              }
            }</select>) { case (el, (k, v)) => el % new UnprefixedAttribute(k, v, Null) }
        }
    }
  }
}

object TimeSelects { def apply() = new TimeSelects {} }
