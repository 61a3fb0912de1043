/*
 * Immutable result carrying a total definition count and a separate behavior count.
 */
package org.pritador.tethysl.lrauv

case class ParseXsdsResult(totalDefs: Int, numBehaviors: Int)
