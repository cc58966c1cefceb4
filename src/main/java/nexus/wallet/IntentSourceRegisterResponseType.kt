/*
 * Gson type token holding ResponseModel<IntentSourceRegister.Response> so JSON decodes into the
 * typed result.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.wallet.methods.intent.source.IntentSourceRegister

internal class IntentSourceRegisterResponseType : TypeToken<ResponseModel<IntentSourceRegister.Response>>()
