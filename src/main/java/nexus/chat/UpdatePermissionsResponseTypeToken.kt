/*
 * Captures the nullable ResponseModel of UpdateParticipantPermissions.Response as a runtime Type;
 * the decoders pass its type to Moshi's adapter.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.chat.UpdateParticipantPermissions
import nexus.core.methods.ResponseModel

class UpdatePermissionsResponseTypeToken :
    TypeToken<ResponseModel<UpdateParticipantPermissions.Response>?>()
