/*
 * Captures the same RequestModel<AuthSendCode.Params> type as SendCodeRequestType, as a separate
 * TypeToken class.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.auth.AuthSendCode

class SendCodeRequestTypeAlt : TypeToken<RequestModel<AuthSendCode.Params>>()
