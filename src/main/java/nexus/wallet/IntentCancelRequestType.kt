/*
 * Holds the full generic intent-cancel request type for JSON adapter lookup.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.wallet.methods.intent.IntentCancel

class IntentCancelRequestType : TypeToken<RequestModel<IntentCancel.Params>>()
