package org.pritador.tethysl.core.parsing

/**
 * Entries are case-sensitive strings, and Seq keeps them in listed order.
 */
object ast:

  val readDataStrategies = Seq("MinPower", "MinError", "MinLatency", "MaxFrequency", "AllDevices")

  val serviceNames = Seq("direct", "courier", "express", "priority", "normal", "bulk", "count", "multi")

  val severityNames = Seq("none", "debug", "info", "error", "important", "fault", "critical")
