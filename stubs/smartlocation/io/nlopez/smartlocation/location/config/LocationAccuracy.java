// Stand-in for the SmartLocation library (io.nlopez.smartlocation): the accuracy levels.
package io.nlopez.smartlocation.location.config;

public enum LocationAccuracy {
    HIGH, MEDIUM, LOW
}
