/*
 * Decodes a raw sync notification string into a typed EndpointNotification and passes its params
 * to passportController.applicationUpdated. The class is a (String) -> Unit callback that uses
 * ApplicationSyncNotifyTypeToken for the generic target type. Decode failures and exceptions from
 * applicationUpdated are logged under networkController.TAG and never rethrown.
 */
package nexus.passport

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointNotification
import nexus.core.util.Logger
import nexus.passport.methods.ApplicationSyncNotify

class ApplicationSyncNotifyHandler(
        private val networkController: NetworkController,
        private val passportController: PassportController
): ((String) -> Unit) {

    override fun invoke(value: String) {
        try {
            //get type.
            val responseType = ApplicationSyncNotifyTypeToken().type
            //create json adapter.
            val jsonAdapter = networkController.core.json
                    .adapter<EndpointNotification<ApplicationSyncNotify.Params>>(responseType)
            //decode from server response.
            val response = jsonAdapter.fromJson(value)
            // A null decode result forwards nothing and logs the raw payload.
            if(response != null) passportController.applicationUpdated(response.params)
            else Logger.log(
                    networkController.TAG,
                    Exception("cant decode notification struct, $value"),
                    true
            )
        }
        catch(ex: Exception) {
            Logger.log(
                    networkController.TAG,
                    ex,
                    true
            )
        }
    }
}
