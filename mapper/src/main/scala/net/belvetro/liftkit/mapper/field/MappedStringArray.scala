/*
 * String array field stored as varchar[], using the default toString converters.
 */
package net.belvetro.liftkit.mapper.field

import net.liftweb.mapper.Mapper

abstract class MappedStringArray[T <: Mapper[T]](val fieldOwner: T)
  extends MappedArray[T, String]("varchar")
