/*
 * Gson type token holding RequestModel<IntentSourceRegister.Params> so its generic arguments
 * survive erasure at runtime.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.wallet.methods.intent.source.IntentSourceRegister

internal class IntentSourceRegisterRequestType : TypeToken<RequestModel<IntentSourceRegister.Params>>()
