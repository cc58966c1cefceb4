/*
 * Captures the full generic type RequestModel<ProfileSourceBalanceGet.Params> at runtime, for JSON
 * conversion.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.wallet.methods.profile.ProfileSourceBalanceGet

class BalanceRequestTypeToken : TypeToken<RequestModel<ProfileSourceBalanceGet.Params>>()
