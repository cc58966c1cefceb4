/*
 * Base class that lets subclasses fire java.beans property change events, with this object as the
 * source. Listeners are registered and removed through its two public methods.
 */
package nexus.core.util

import java.beans.PropertyChangeSupport

open class PropertyChangeListener {
        protected val propertyChangeSupport = PropertyChangeSupport(this)

        fun addPropertyChangeListener(listener: java.beans.PropertyChangeListener) {
            propertyChangeSupport.addPropertyChangeListener(listener)
        }

        fun removePropertyChangeListener(listener: java.beans.PropertyChangeListener) {
            propertyChangeSupport.removePropertyChangeListener(listener)
        }
}
