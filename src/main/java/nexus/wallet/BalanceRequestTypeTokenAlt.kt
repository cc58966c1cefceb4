/*
 * Subclassing TypeToken keeps the RequestModel<ProfileSourceBalanceGet.Params> type argument,
 * which erasure would otherwise drop at runtime.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.wallet.methods.profile.ProfileSourceBalanceGet

class BalanceRequestTypeTokenAlt : TypeToken<RequestModel<ProfileSourceBalanceGet.Params>>()
