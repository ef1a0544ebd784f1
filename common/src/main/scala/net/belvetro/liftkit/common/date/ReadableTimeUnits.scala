/*
 * Holds singular and plural labels for seconds, minutes, hours and days, all set once when a
 * concrete subclass is built.
 */
package net.belvetro.liftkit.common.date

/**
 * Being abstract, it must be subclassed, and each subclass passes all eight strings.
 */
abstract class ReadableTimeUnits(val second: String,
                                 val seconds: String,
                                 val minute: String,
                                 val minutes: String,
                                 val hour: String,
                                 val hours: String,
                                 val day: String,
                                 val days: String)
