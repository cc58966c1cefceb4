/*
 * Asks a plan delegate for its plan routes with every argument null.
 */
package nexus.billing

private suspend fun planRoutesCall(delegate: PlanDelegate) {

    delegate.planRoutes(null, null, null)
}
