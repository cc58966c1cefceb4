/*
 * Captures the same RequestModel<DeleteAccount.Params> type as DeleteAccountRequestType, via
 * TypeToken subclassing.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.core.methods.account.DeleteAccount

internal class DeleteAccountRequestType2 : TypeToken<RequestModel<DeleteAccount.Params>>()
