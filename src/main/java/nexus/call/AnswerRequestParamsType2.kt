/*
 * Captures the full generic answer-request envelope type at runtime for reflection-based JSON
 * handling.
 */
package nexus.call

import com.google.gson.reflect.TypeToken

import nexus.call.methods.requests.AnswerRequest
import nexus.core.methods.RequestModel

class AnswerRequestParamsType2 : TypeToken<RequestModel<AnswerRequest.Params>>()
