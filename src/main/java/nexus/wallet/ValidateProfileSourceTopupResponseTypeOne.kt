/*
 * Reflected ResponseModel<ValidateProfileSourceTopup.Response> type, used by
 * ValidateProfileSourceTopupCallback to build its response adapter.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.wallet.methods.validate.ValidateProfileSourceTopup

internal class ValidateProfileSourceTopupResponseTypeOne : TypeToken<ResponseModel<ValidateProfileSourceTopup.Response>>()
