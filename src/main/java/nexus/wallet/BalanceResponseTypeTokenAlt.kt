/*
 * Captures ResponseModel<ProfileSourceBalanceGet.Response> as a runtime Type through a TypeToken
 * subclass, so the erased type argument is kept.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.wallet.methods.profile.ProfileSourceBalanceGet

class BalanceResponseTypeTokenAlt : TypeToken<ResponseModel<ProfileSourceBalanceGet.Response>>()
