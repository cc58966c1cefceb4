/*
 * Captures RequestModel<DeleteAccount.Params> as a runtime Type through TypeToken subclassing.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.core.methods.account.DeleteAccount

internal class DeleteAccountRequestType : TypeToken<RequestModel<DeleteAccount.Params>>()
