/*
 * Preserves the generic ResetApplication response type at runtime for
 * ResetApplicationDecodeHandler's adapter.
 */
package nexus.passport

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.passport.methods.ResetApplication

class ResetApplicationDecodeTypeToken: TypeToken<ResponseModel<ResetApplication.Response>>()
