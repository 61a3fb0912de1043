/*
 * Namespaced identifier whose string form joins prefix and id with a colon.
 */
package org.pritador.tethysl.core.dsl

case class QID(prefix: String, id: String) {
    override def toString: String          = s"$prefix:$id"
}
