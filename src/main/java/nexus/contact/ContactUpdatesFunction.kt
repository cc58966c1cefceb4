/*
 * Function wrapper that passes a batch of public contacts straight to
 * ContactController.contactUpdates.
 */
package nexus.contact

import nexus.core.methods.publicmethods.PublicContact

internal class ContactUpdatesFunction(
  private val controller: ContactController
) : (Array<PublicContact>) -> Unit {
  override fun invoke(contacts: Array<PublicContact>) {
    this.controller.contactUpdates(contacts)
  }
}
