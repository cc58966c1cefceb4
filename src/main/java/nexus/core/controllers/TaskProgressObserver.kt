/*
 * Single-method listener; taskChanged receives the FileTask being reported.
 */
package nexus.core.controllers

interface TaskProgressObserver {
    fun taskChanged(task: FileTask)
}
