/*
 * Captures RequestModel<SendCode.Params>, the same type as SendCodeRequestTypeToken.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.auth.SendCode

class SendCodeRequestTypeToken2 : TypeToken<RequestModel<SendCode.Params>>()
