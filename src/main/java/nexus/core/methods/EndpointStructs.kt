package nexus.core.methods

/**
 * The version of the Nexus protocol.
 */
const val API_VERSION: Double = 1.0
