/*
 * Holds one process-wide Storage; getStorage returns null until setStorage has been called.
 */
package org.pritador.tethysl.shared

object storageManager {

  private var storage: Storage = _
  def setStorage(s: Storage): Unit = storage = s
  def getStorage: Storage          = storage
}
