/*
 * Captures RequestModel<CheckAvailability.Params> as a runtime Type through TypeToken subclassing.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.core.methods.account.CheckAvailability

internal class CheckAvailabilityRequestType : TypeToken<RequestModel<CheckAvailability.Params>>()
