/*
 * Type class that builds lists of time values for select inputs, either stepping across a span or
 * starting from a given time.
 */
package net.belvetro.liftkit.common.date

trait TimeSelectValues[T,TF] {
  trait Times {
    def apply(from: T, span: Long, increment: Long): Seq[TF]

    def from(startTime: TF): Seq[TF]
  }

  def times: Times
}
