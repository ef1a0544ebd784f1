/*
 * Lets a keyed mapper record clone itself by delegating to its singleton's CanClone methods: clone
 * fills a newly created record, and cloneTo fills the record it is given.
 */
package net.belvetro.liftkit.mapper

import net.liftweb.mapper.{KeyedMapper, KeyedMetaMapper}

trait CanCloneThis[K, M <: KeyedMapper[K, M]] {

  self: KeyedMapper[K, M] { def getSingleton: KeyedMetaMapper[K, M] with KeyedMapper[K, M] with CanClone[K, M] } =>

  override def clone(): M = this.getSingleton.cloneInstance(this)
  def cloneTo(out: M): M = this.getSingleton.cloneInstance(this, out)
}
