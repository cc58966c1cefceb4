/*
 * Marker annotation kept at runtime so that reflection can detect it.
 */
package nexus.core.methods

@Retention(value = AnnotationRetention.RUNTIME)
annotation class Serializable
