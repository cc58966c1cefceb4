/*
 * Supplies the runtime Type of ResponseModel<EditMessage.Response>, which the edit-message
 * handlers pass to the JSON adapter.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.message.EditMessage
import nexus.core.methods.ResponseModel

class EditMessageResponseTypeToken: TypeToken<ResponseModel<EditMessage.Response>>()
