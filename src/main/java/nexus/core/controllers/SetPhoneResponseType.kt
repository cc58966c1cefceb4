/*
 * Subclassing TypeToken keeps the generic type ResponseModel<SetPhone.Response?> at runtime. Its
 * type feeds the JSON adapter lookups for SetPhone replies.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.core.methods.account.SetPhone

class SetPhoneResponseType : TypeToken<ResponseModel<SetPhone.Response?>>()
