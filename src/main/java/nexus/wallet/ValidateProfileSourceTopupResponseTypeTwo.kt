/*
 * Reflected ResponseModel<ValidateProfileSourceTopup.Response> type, used by
 * ValidateProfileSourceTopupDecodeCallback to build its response adapter.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.wallet.methods.validate.ValidateProfileSourceTopup

internal class ValidateProfileSourceTopupResponseTypeTwo : TypeToken<ResponseModel<ValidateProfileSourceTopup.Response>>()
