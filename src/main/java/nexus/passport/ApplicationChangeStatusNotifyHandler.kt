/*
 * Decodes a raw status-change notification string into a typed EndpointNotification and passes its
 * params to passportController.applicationUpdateStatus. The class is a (String) -> Unit, so it can
 * be handed around as a plain string callback. The generic target type comes from
 * ApplicationChangeStatusNotifyTypeToken. Every failure is logged under networkController.TAG
 * rather than thrown.
 */
package nexus.passport

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointNotification
import nexus.core.util.Logger
import nexus.passport.methods.ApplicationChangeStatusNotify

class ApplicationChangeStatusNotifyHandler(
        private val networkController: NetworkController,
        private val passportController: PassportController
): ((String) -> Unit) {

    override fun invoke(value: String) {
        try {
            //get type.
            val responseType = ApplicationChangeStatusNotifyTypeToken().type
            //create json adapter.
            val jsonAdapter = networkController.core.json
                    .adapter<EndpointNotification<ApplicationChangeStatusNotify.Params>>(responseType)
            //decode from server response.
            val response = jsonAdapter.fromJson(value)
            // If decoding returns null, the raw payload is logged in the message and nothing is
            // forwarded. A non-null params is passed on unchecked.
            if(response != null) passportController.applicationUpdateStatus(response.params)
            else Logger.log(
                    networkController.TAG,
                    Exception("cant decode notification struct, $value"),
                    true
            )
        }
        catch(ex: Exception) {
            // This also catches exceptions thrown by applicationUpdateStatus itself, so nothing
            // reaches the invoker.
            Logger.log(
                    networkController.TAG,
                    ex,
                    true
            )
        }
    }
}
