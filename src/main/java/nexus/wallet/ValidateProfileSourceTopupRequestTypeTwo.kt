/*
 * Reflected RequestModel<ValidateProfileSourceTopup.Params> type for building a request adapter;
 * it is the same type as TypeOne.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.wallet.methods.validate.ValidateProfileSourceTopup

internal class ValidateProfileSourceTopupRequestTypeTwo : TypeToken<RequestModel<ValidateProfileSourceTopup.Params>>()
