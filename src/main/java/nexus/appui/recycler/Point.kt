/*
 * Mutable generic pair of x and y values sharing one type.
 */
package nexus.appui.recycler

data class Point<T>(var x: T, var y: T)
