package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.wallet.methods.profile.ProfileSourceBalanceGet

/**
 *
 * <h2>BalanceResponseToken</h2><br></br>
 *
 */
class BalanceResponseToken: TypeToken<ResponseModel<ProfileSourceBalanceGet.Response>>()
