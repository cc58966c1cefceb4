/*
 * Paging payload with mutable page, per and total counts, extending NetworkObject.
 */
package nexus.core.methods

class PageMetadata(var page: Int, var per: Int, var total: Int) : NetworkObject()
