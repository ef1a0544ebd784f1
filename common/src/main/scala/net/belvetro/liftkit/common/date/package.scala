/*
 * Holds one process-wide DateHelpers that stays null until init stores it.
 */
package net.belvetro.liftkit.common

package object date {

  private[date] var _helpers: DateHelpers = null

  def Helpers: DateHelpers = _helpers
  def init(h: DateHelpers): Unit = synchronized { _helpers = h }

}
