/*
 * Copies each mapped field except primary-key columns from one keyed mapper instance into another,
 * so the copy keeps its own key. The one-argument form copies into a new record from create.
 */
package net.belvetro.liftkit.mapper

import net.liftweb.mapper.{BaseMappedField, KeyedMapper, KeyedMetaMapper, MappedField}

trait CanClone[K, M <: KeyedMapper[K, M]] {

  self: KeyedMetaMapper[K, M] with KeyedMapper[K, M] =>

  def cloneInstance(in: M): M = cloneInstance(in, this.create)

  def cloneInstance(in: M, out: M): M = {
    // A field that either instance cannot find by name is skipped, because the empty lookup ends
    // the for-comprehension.
    def cp(bmf: BaseMappedField): Unit = for {
      imf <- in.fieldByName[Any](bmf.name)
      omf <- out.fieldByName[Any](bmf.name)
    } omf setFromAny imf.get

    mappedFields filterNot {bmf => columnPrimaryKey_? (bmf.name)} foreach {bmf => cp(bmf)}

    out
  }
}
