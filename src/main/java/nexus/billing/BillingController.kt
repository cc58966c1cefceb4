/*
 * Billing controller passing its core, optional key, driver and products straight to
 * NexusController.
 */
package nexus.billing

class BillingController(core: Core,
                        key: CoreKey? = null,
                        driver: BillingDriver,
                        products: List<NexusProduct>? = listOf())
    : NexusController(core, key, driver, products)
