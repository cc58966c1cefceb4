/*
 * Captures the generic RequestModel<ProfileGet.Params> type for socket-side JSON adapters to
 * resolve at runtime.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.wallet.methods.profile.ProfileGet

internal class ProfileGetSocketRequestToken : TypeToken<RequestModel<ProfileGet.Params>>()
