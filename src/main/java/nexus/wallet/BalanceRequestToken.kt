package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.wallet.methods.profile.ProfileSourceBalanceGet

/**
 *
 * <h2>BalanceRequestToken</h2>
 *
 */
class BalanceRequestToken: TypeToken<RequestModel<ProfileSourceBalanceGet.Params>>()
