/*
 * Type class that renders a D as readable text, in a plain form or with a suffix.
 */
package net.belvetro.liftkit.common.date

trait ReadableDate[D] {
  trait Readable {
    def apply(d: D): String

    def withSuffix(d: D): String
  }

  def readable: Readable
}
