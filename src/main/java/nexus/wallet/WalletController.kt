package nexus.wallet

import com.jakewharton.rxrelay3.PublishRelay
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.kit.Account
import nexus.core.kit.AnyController
import nexus.core.util.Logger
import nexus.core.util.NotifyObject
import nexus.wallet.common.Intent
import nexus.wallet.methods.descriptions.DescriptionsGet
import nexus.wallet.methods.notify.IntentUpdateNotify
import nexus.wallet.methods.notify.ProfileSourceUpdateNotify
import nexus.wallet.methods.notify.ProfileUpdateNotify
import nexus.wallet.methods.notify.SourceUpdateNotify
import nexus.wallet.methods.notify.TransactionUpdateNotify
import nexus.wallet.methods.notify.TransferUpdateNotify
import nexus.wallet.models.ProfileObject
import nexus.wallet.models.ProfileSourceObject
import nexus.wallet.models.TransactionObject

class WalletController(core: NCPCore) : AnyController(core) {
    var delegate: WalletDelegate? = null

    //Events
    var profileUpdateEvent: PublishRelay<ProfileObject> = PublishRelay.create()
    /**
     * PublishRelay never terminates and delivers only to current subscribers, so a late subscriber
     * misses earlier updates.
     */
    var profileSourceUpdateEvent: PublishRelay<NotifyObject<ProfileSourceObject>> = PublishRelay.create()
    var transactionUpdateEvent: PublishRelay<TransactionObject> = PublishRelay.create()
    var intentUpdateEvent: PublishRelay<Intent> = PublishRelay.create()

    private val bag = CompositeDisposable()

    /**
     * 604800000 ms is 7 × 24 × 60 × 60 × 1000, one week in milliseconds.
     */
    private val sourceUpdateTime = 604800000 //7Days

    init {
        // Handlers are registered at construction, so notifications are routed as soon as the
        // controller exists.
        core.network.subscribe(IntentUpdateNotify()) { intentUpdate(it) }
        core.network.subscribe(ProfileUpdateNotify()) { profileUpdate(it) }
        core.network.subscribe(ProfileSourceUpdateNotify()) { profileSourceUpdate(it) }
        core.network.subscribe(TransferUpdateNotify()) { transferUpdate(it) }
        core.network.subscribe(TransactionUpdateNotify()) { transactionUpdate(it) }
        core.network.subscribe(SourceUpdateNotify()) { sourceUpdate(it) }
    }

    override fun switchAccount(account: Account) {

    }

    override fun socketChange(state: NetworkController.ConnectionState) {

    }

    override fun reSync() {
        // Each call makes a new IO scope; the database work runs off the caller's thread and is
        // not tied to this controller's lifetime.
        CoroutineScope(Dispatchers.IO).launch {
            core.database.run(ReSyncDatabaseAction(this@WalletController))
        }
    }

    /**
     * The flow is cold, so the file is fetched only when collected, and again on every collection.
     */
    suspend fun loadImage(fileId: String, thumb: Boolean) = flow<File> {
        NCPCore.getInstance().network.getFile(fileId, thumb).collect {
            emit(it)
        }
    }

    //Event callback
    private fun transferUpdate(params: TransferUpdateNotify.Params) {
        Logger.log("TransferUpdated", params.toString())
    }

    private fun intentUpdate(params: IntentUpdateNotify.Params) {
        intentUpdateEvent.accept(params)
    }

    private fun profileSourceUpdate(params: ProfileSourceUpdateNotify.Params) {
        // With no current account, the update is dropped.
        NCPCore.getInstance().currentAccount?.let {
            NCPCore.getInstance().database.run(ProfileSourceUpdateDatabaseAction(it, params, this))
        }
    }

    private fun profileUpdate(params: ProfileUpdateNotify.Params) {
        core.database.run {
            // The event fires only when saveProfile returns a profile.
            saveProfile(it, params)?.let {
                profileUpdateEvent.accept(it)
            }
        }
    }

    // Requests the descriptions of the updated source over the socket and stores them
    private fun sourceUpdate(source: SourceUpdateNotify.Params) {
        val req = DescriptionsGet(DescriptionsGet.Params(NCPCore.getCurrentLanguage(), arrayOf(source.id)))
        core.network.request(req, type = NetworkController.RequestType.SOCKET, timeOut = 30) { resp ->
            val data = resp.result

            // Result and error are checked separately, so a response carrying both stores data and
            // logs the error.
            if (data != null) {
                if (data.descriptions.isNotEmpty()) {
                    NCPCore.getInstance().database.run(SourceDescriptionsDatabaseAction(source, data))
                } else Logger.log("WalletController:sourceUpdate", WalletControllerError.descriptionsNotFound.error, true)
            }

            resp.error?.let {
                Logger.log(it)
            }
        }
    }

    enum class WalletControllerError(var code: Int) {
        currentAccountNotFound(code = 0),
        profileNotFound(code = 1),
        sourceNotFound(code = 2),
        profileSaveError(code = 3),
        transactionSaveError(code = 4),
        descriptionsNotFound(code = 5),
        profileSourceSaveError(code = 5);

        /**
         * One Throwable per constant, made when the enum initializes; its message is the constant
         * name, and every log of it shares that instance and stack trace.
         */
        val error = Throwable(name)
    }
}
