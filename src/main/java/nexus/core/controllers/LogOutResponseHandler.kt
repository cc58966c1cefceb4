/*
 * Decodes the raw reply to a log-out request and settles an RxJava emitter with it, logging out
 * the current account locally on success. The handler is invoked with the reply text, which may be
 * null. It parses the text with an adapter from networkController.core.json, or uses a
 * requestDecodeError fallback when the text is null or parsing yields null. If the model holds a
 * result, sessionController.core.logout runs before onNext and onComplete. An error goes to
 * tryOnError, and any exception is logged and turned into the decode error.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import com.squareup.moshi.JsonAdapter
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.session.LogOut
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class LogOutResponseHandler(
    private val request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val sessionController: SessionController,
    private val emitter: ObservableEmitter<LogOut.Response>
) : (String?) -> Unit {

    override fun invoke(responseData: String?) {
        try {

            // This fallback covers a null reply and a decode that returns null, and it carries
            // requestDecodeError.
            val errorResponse = ResponseModel<LogOut.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )

            val response: ResponseModel<LogOut.Response> =
                if (responseData != null) {

                    // The anonymous subclass keeps LogOut.Response in the captured Type, so the
                    // adapter decodes the nested result as well as the outer model.
                    val responseToken =
                        object : TypeToken<ResponseModel<LogOut.Response>>() {}.type
                    val responseAdapter: JsonAdapter<ResponseModel<LogOut.Response>> =
                        networkController.core.json.adapter(responseToken)
                    responseAdapter.fromJson(responseData) ?: errorResponse

                } else {
                    errorResponse
                }



            // The local logout happens only when the server returned a result, and it runs before
            // emitting, so subscribers observe the account already removed. currentAccount is read
            // twice, and !! throws if it becomes null between the two reads.
            response.result?.let {

                if (sessionController.core.currentAccount != null) {
                    sessionController.core.logout(sessionController.core.currentAccount!!, false)
                }

                emitter.onNext(it)
                emitter.onComplete()
            }

            // If the model also carried a result, the emitter has already completed here.
            // tryOnError then drops the error without throwing.
            response.error?.let {
                emitter.tryOnError(it)
            }

        } catch (exception: Exception) {

            // The final flag is false only for PostEndpointErrors requests.
            Logger.log(
                networkController.TAG,
                exception.message ?: exception.toString(),
                request.method,
                request.method != PostEndpointErrors.method
            )

            // An exception during decoding or emission is reported as the same requestDecodeError
            // that the fallback uses.
            val errorResponse = ResponseModel<LogOut.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )

            errorResponse.result?.let {

                if (sessionController.core.currentAccount != null) {
                    sessionController.core.logout(sessionController.core.currentAccount!!, false)
                }

                emitter.onNext(it)
                emitter.onComplete()
            }

            errorResponse.error?.let {
                emitter.tryOnError(it)
            }

        }
    }
}
