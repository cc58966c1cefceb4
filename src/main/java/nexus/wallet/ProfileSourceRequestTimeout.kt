/*
 * A TimerTask that fires when the descriptions request has waited too long. It builds a
 * ResponseModel carrying requestTimeOutError and runs it through the same result and error routing
 * as the request callback. It then cancels the timer, drops the request from the network
 * controller's requests, and logs the timed-out method.
 */
package nexus.wallet

import android.util.Log

import com.bloomberg.selekt.android.SQLiteDatabase

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.Timer
import java.util.TimerTask

import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.descriptions.DescriptionsGet
import nexus.wallet.methods.profile.ProfileSourceGet
import nexus.wallet.methods.source.SourceGet
import nexus.wallet.models.ProfileSourceObject

class ProfileSourceRequestTimeout(
        private val request: EndpointRequestType<*, *>,
        private val timer: Timer,
        private val networkController: NetworkController,
        private val database: SQLiteDatabase,
        private val walletController: WalletController,
        private val profile: ProfileSourceGet.Response,
        private val source: SourceGet.Response,
        private val emitter: ObservableEmitter<ProfileSourceObject>
): TimerTask() {
    /**
     * Runs on the Timer's own background thread, so the emitter is signalled from that thread and
     * not from an OkHttp thread.
     */
    override fun run() {
        var responseModel = ResponseModel<DescriptionsGet.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestTimeOutError
        )

        responseModel.result?.let { result ->
            result.descriptions.firstOrNull()?.let { descriptions ->
                NCPCore.instance.database.run(
                    ProfileSourceSaveAction(
                        walletController,
                        profile,
                        source,
                        descriptions,
                        emitter
                    )
                )
            } ?: database.run {
                emitter.onError(
                    WalletController.WalletControllerError.descriptionsNotFound.error
                )
            }
        }

        // The model was built with requestTimeOutError, so this branch logs it and ends the stream
        // with that error.
        responseModel.error?.let {
            Logger.log(it)
            emitter.onError(it)
        }

        // cancel ends the Timer and discards any other tasks scheduled on it. The task that is
        // already running, this one, still completes the lines below.
        timer.cancel()
        networkController.requests.remove(request.id)
        Log.e(networkController.TAG, "TimeOut: ${request.method}")
    }
}
