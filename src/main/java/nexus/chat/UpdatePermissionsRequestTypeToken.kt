/*
 * Gson TypeToken that captures the generic RequestModel of UpdateParticipantPermissions.Params so
 * its full Type is available at runtime.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.chat.UpdateParticipantPermissions
import nexus.core.methods.RequestModel

class UpdatePermissionsRequestTypeToken : TypeToken<RequestModel<UpdateParticipantPermissions.Params>?>()
