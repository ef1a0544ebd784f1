package net.belvetro.liftkit.common

import net.liftweb.http.SessionVar

// NOTE: sideEffectFunc will not be executed with the default value on init
//  if this is needed, then in the concrete class do the following:
//    MySessionVar.is
//    MySessionVar.set(MySessionVar.is)
//  Then MySessionVar's sideEffectFunc will have executed at least once, with the default value
//  This is necessary because of how lazy evaluation is implemented in the underlying Vars
abstract class SessionVarWithSideEffects[T](dflt: T)(sideEffectFunc: T => Unit) extends SessionVar[T](dflt) {
  override def set(v: T): T = {
    // Runs before the value is stored, so if sideEffectFunc throws, the session value stays
    // unchanged.
    sideEffectFunc(v)
    super.set(v)
  }
}
