/*
 * Abbreviated unit names; seconds use "Sec" for both singular and plural.
 */
package net.belvetro.liftkit.common.date

case object ShortReadableUnits extends ReadableTimeUnits("Sec", "Sec", "Min", "Mins", "Hr", "Hrs", "Day", "Days")
