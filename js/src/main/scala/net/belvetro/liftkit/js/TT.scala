/*
 * Emits a jQuery qtip call as a JsCmd from named options in a mutable map, each stored with the
 * static type captured when set so toJsCmd can pass both to exp. Map-typed options merge shallowly
 * into a stored map option of the same key, and later keys win.
 */
package net.belvetro.liftkit.js

import net.liftweb.http.js.JsCmd
import net.liftweb.http.js.JE.{AnonFunc, JsRaw}
import net.liftweb.util.Helpers._

import scala.reflect.runtime.universe._

trait TT extends JsCmd with JsHelpers {
  def selector: String

  protected val options = scala.collection.mutable.Map[String, (Type, Any)]()

  opts("events" -> Map("show" -> AnonFunc("e,a", JsRaw("$(a.elements.target).addClass('tt-opened')").cmd),
                      "hide" -> AnonFunc("e,a", JsRaw("$(a.elements.target).removeClass('tt-opened')").cmd)))

  def toJsCmd: String = "$(" + selector.encJs +
    ").qtip(" + mapToObj(options.map(o => o._1 -> exp(o._2._1, o._2._2))).toJsCmd +
    ").addClass('tt')"

  def opt(option: String, value: Any): TT = opts(option -> value)

  def opts[OT: TypeTag](_options: (String, OT)*): TT = {
    _options.foreach { case (key, value) =>
      // The test uses the static type OT, not the value, so maps passed as Any (through opt or Any
      // varargs) replace the stored option instead of merging.
      typeOf[OT] match {
        case t if t <:< typeOf[collection.Map[String, Any]] =>
          val newValue = value.asInstanceOf[collection.Map[String, Any]]
          // map options are merged into an existing map option of the same key
          options.get(key) match {
            case Some((ct, cv)) if ct <:< typeOf[collection.Map[String, Any]] =>
              options += key -> ((ct, cv.asInstanceOf[collection.Map[String, Any]] ++ newValue))
            case _ =>
              options += key -> ((t, newValue))
          }
        case t =>
          options += key -> ((t, value))
      }
    }
    this
  }

}
