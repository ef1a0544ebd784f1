/*
 * Combines the date and array query-param helpers; the object allows a plain import.
 */
package net.belvetro.liftkit.mapper

object MapperHelpers
  extends MapperHelpers

trait MapperHelpers
  extends DateQueryParams
    with ArrayQueryParams
