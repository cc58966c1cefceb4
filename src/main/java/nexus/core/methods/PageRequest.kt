/*
 * Paging request payload carrying the wanted page and per values.
 */
package nexus.core.methods

class PageRequest(var page: Int, var per: Int) : NetworkObject()
