/*
 * Captures RequestModel<SendCode.Params> as a full generic type for serialization.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.auth.SendCode

class SendCodeRequestTypeToken : TypeToken<RequestModel<SendCode.Params>>()
