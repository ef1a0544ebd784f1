/*
 * Full-word unit names, singular and plural, for seconds, minutes, hours and days.
 */
package net.belvetro.liftkit.common.date

case object LongReadableUnits extends ReadableTimeUnits("Second", "Seconds", "Minute", "Minutes", "Hour", "Hours", "Day", "Days")
