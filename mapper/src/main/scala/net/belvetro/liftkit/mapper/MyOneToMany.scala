/*
 * Lets a keyed mapper declare one-to-many collections whose children match this record's primary
 * key through a foreign key.
 */
package net.belvetro.liftkit.mapper

import net.liftweb.common._
import net.liftweb.mapper._

trait MyOneToMany[K, T <: KeyedMapper[K, T]]
  extends KeyedMapper[K, T]
    with OneToMany[K, T] {
  self: T =>

  class MappedOneToMany[OK, O <: KeyedMapper[OK, O]](
    meta: KeyedMetaMapper[OK, O],
    foreign: MappedForeignKey[K, O, T],
    qp: QueryParam[O]*
  ) extends MappedOneToManyBase[O](() => {
      /**
       * The loader adds any extra params, then primes each child's key with this parent so reading
       * it back needs no query.
       */
      val cmp = By(foreign, primaryKeyField.get)
      val ret = meta.findAll((cmp :: qp.toList): _*)
      ret.foreach(
        foreign.actualField(_).asInstanceOf[MappedForeignKey[K, O, T]].primeObj(Full(MyOneToMany.this))
      )
      ret
    }, foreignKey(foreign)) {
    /**
     * These run fresh queries with the key filter added, not the loaded list.
     */
    def findAll(qp: QueryParam[O]*) = meta.findAll((qp :+ By(foreign, primaryKeyField.get)): _*)

    def find(qp: QueryParam[O]*) = meta.find((qp :+ By(foreign, primaryKeyField.get)): _*)

    def count(qp: QueryParam[O]*) = meta.count((By(foreign, primaryKeyField.get) +: qp): _*)
  }
}
