/*
 * Turns passport application and document operations into network requests, each wrapped either in
 * an RxJava Observable that subscribes on the IO scheduler and delivers on the Android main
 * thread, or in a suspending function that resumes from the response callback. Server push
 * notifications subscribed in init, and successful submit, start, amend and reset responses, are
 * written to the local database, mostly through syncApplications, so stored ApplicationObject
 * records follow what the server reports. Reads such as getApplications, getMainAppStatus and
 * checkLevelIdentity go to the database through action objects run by core.database. reSync runs
 * ApplicationDeleteAll and then refetches applications from the server.
 */
package nexus.passport

import android.content.Context
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.kit.Account
import nexus.core.kit.AnyController
import nexus.core.util.Logger
import nexus.passport.methods.AmendApplication
import nexus.passport.methods.ApplicationChangeStatusNotify
import nexus.passport.methods.ApplicationSyncNotify
import nexus.passport.methods.ConfirmDocument
import nexus.passport.methods.DocumentGetCountries
import nexus.passport.methods.DocumentGetSets
import nexus.passport.methods.GetApplication
import nexus.passport.methods.PassportManager
import nexus.passport.methods.ResetApplication
import nexus.passport.methods.StartApplication
import nexus.passport.methods.SubmitApplication
import nexus.passport.methods.SubmitDocument
import nexus.passport.models.ApplicationObject
import nexus.passport.utils.LocationCallBack

class PassportController(core: NCPCore): AnyController(core) {

    init {
        // Both subscriptions are made at construction, so push notifications reach the database
        // from the moment the controller exists, and both end in syncApplications.
        core.network.subscribe(ApplicationSyncNotify()) { params ->
            applicationUpdated(params)
        }
        core.network.subscribe(ApplicationChangeStatusNotify()) { params ->
            applicationUpdateStatus(params)
        }
    }

    /**
     * Lets the host supply the device location asynchronously through a LocationCallBack rather
     * than a return value.
     */
    interface PassportDelegate {
        fun getCurrentLocation(context: Context, callback: LocationCallBack)
    }

    val TAG = "PassportController"

    var delegate: PassportDelegate? = null

    /**
     * Neither an account switch nor a socket state change needs any work in this controller.
     */
    override fun switchAccount(account: Account) {}
    override fun socketChange(state: NetworkController.ConnectionState) {}

    override fun reSync() {
        // The scope is created ad hoc and tied to no lifecycle; the delete and the refetch run one
        // after the other in the same coroutine, so the fetch starts only after
        // ApplicationDeleteAll has been run, and null is passed as the application ID.
        CoroutineScope(Dispatchers.IO).launch {
            core.database.run(ApplicationDeleteAll)
            requestGetApplications(null)
        }
    }

    internal fun applicationUpdated(params: ApplicationSyncNotify.Params) {
        syncApplications(params.applications)
    }

    internal fun applicationUpdateStatus(params: ApplicationChangeStatusNotify.Params) {
        // The status notification params are accepted where a PassportManager.Application is
        // expected, so a single changed application goes through the same sync path as a full
        // list.
        syncApplications(arrayOf<PassportManager.Application>(params))
    }

    fun getApplications(): Observable<ArrayList<ApplicationObject>> {
        return Observable.create<ArrayList<ApplicationObject>> {
            // Each subscription runs the find action on an IO thread and hands it the emitter, so
            // emitting and completing are up to ApplicationFindAllAction.
            NCPCore.getInstance().database.run(ApplicationFindAllAction(it))
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    suspend fun getMainAppStatus(): PassportManager.ApplicationStatus? {
        // The caller stays suspended until MainAppStatusLookup resumes this continuation, or until
        // the catch below resumes it with null.
        return suspendCancellableCoroutine { continuation ->
            try {
                core.database.run(MainAppStatusLookup(continuation, this))
            } catch (ex: Exception) {
                Logger.log("getMainAppStatus", ex)
                continuation.resume(null)
            }
        }
    }

    internal fun syncApplications(applications: Array<PassportManager.Application>): List<ApplicationObject> {
        val apps = arrayListOf<ApplicationObject>()
        // The returned list holds whatever SyncApplicationsBlock has added to apps by the time run
        // returns; the controller is passed in as well.
        NCPCore.getInstance().database.run(SyncApplicationsBlock(applications, this, apps))
        return apps
    }

    fun submitApplication(applicationId: String): Observable<SubmitApplication.Response> {
        return Observable.create<SubmitApplication.Response> {
            val req = SubmitApplication(SubmitApplication.Params(applicationId))
            // The callback checks result and error independently, so a response carrying neither
            // produces no onNext, onComplete or onError for the subscriber.
            core.network.request(req) { response ->
                response.result?.let { resp ->
                    syncApplications(arrayOf<PassportManager.Application>(resp))
                    // The local sync runs before emitting, so a subscriber that rereads the
                    // database on onNext sees the submitted state.
                    it.onNext(resp)
                    it.onComplete()
                }
                // tryOnError returns false rather than routing the error to the global RxJava
                // error handler when the subscriber has already been disposed.
                response.error?.let { err ->
                    it.tryOnError(err)
                }
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    fun startApplication(countryISOCode: String): Observable<StartApplication.Response> {
        return Observable.create<StartApplication.Response> {
            val req = StartApplication(StartApplication.Params(countryISOCode))
            core.network.request(req) { response ->
                response.result?.let { resp ->
                    syncApplications(arrayOf(PassportManager.Application().apply {
                        applicationID = resp.applicationID
                        accountID = resp.accountID
                        status = resp.status
                        countryName = resp.countryName
                        this.countryISOCode = resp.countryISOCode
                        createdAt = resp.createdAt
                        updatedAt = resp.updatedAt
                        submittedAt = resp.submittedAt
                        verificationLevel = resp.verificationLevel
                    }))
                    it.onNext(resp)
                    it.onComplete()
                }
                response.error?.let { err ->
                    it.tryOnError(err)
                }
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    fun resetApplication(countryISOCode: String): Observable<ResetApplication.Response> {
        return Observable.create<ResetApplication.Response> {
            val req = ResetApplication(ResetApplication.Params(countryISOCode))
            core.network.request(req) { response ->
                response.result?.let { resp ->
                    NCPCore.getInstance().database.run(ResetApplicationStatusUpdate(resp))
                    it.onNext(resp)
                    it.onComplete()
                }
                response.error?.let { err ->
                    it.tryOnError(err)
                }
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    fun amendApplication(applicationId: String): Observable<AmendApplication.Response> {
        return Observable.create<AmendApplication.Response> {
            val req = AmendApplication(AmendApplication.Params(applicationId))
            core.network.request(req) { response ->
                response.result?.let { resp ->
                    NCPCore.getInstance().database.run {
                        // Only the status of an already stored application is changed; if no
                        // record matches resp.applicationID nothing is written, but the response
                        // is still emitted below.
                        ApplicationObject.findBy(this, resp.applicationID)?.let { app ->
                            app.status = resp.status
                            app.update(this)
                        }
                    }
                    it.onNext(resp)
                    it.onComplete()
                }
                response.error?.let { err ->
                    it.tryOnError(err)
                }
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    fun submitDocument(
        applicationID: String,
        documentType: String,
        countryCode: String,
        set: String,
        filename: String,
        forced: Boolean?,
        geo: SubmitDocument.GeoLocation?,
    ): Observable<SubmitDocument.Response> {
        return Observable.create<SubmitDocument.Response> {
            // forced and geo are nullable and passed into Params unchanged.
            val req = SubmitDocument(SubmitDocument.Params(applicationID, documentType, countryCode, set, filename, forced, geo))
            core.network.request(req) { response ->
                response.result?.let { resp ->
                    it.onNext(resp)
                    it.onComplete()
                }
                response.error?.let { err ->
                    it.tryOnError(err)
                }
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    fun requestGetSets(countryISOCode: String): Observable<DocumentGetSets.Response>  {
        return Observable.create<DocumentGetSets.Response> {
            val req = DocumentGetSets(DocumentGetSets.Params(countryISOCode))
            core.network.request(req) { response ->
                response.result?.let { resp ->
                    it.onNext(resp)
                    it.onComplete()
                }
                response.error?.let { err ->
                    it.tryOnError(err)
                }
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    fun getDocumentCountries(): Observable<DocumentGetCountries.Response>  {
        return Observable.create<DocumentGetCountries.Response> {
            val req = DocumentGetCountries(DocumentGetCountries.Params())
            core.network.request(req) { response ->
                response.result?.let { resp ->
                    it.onNext(resp)
                    it.onComplete()
                }
                response.error?.let { err ->
                    it.tryOnError(err)
                }
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    fun confirmDocument(applicationId: String, documentId: String, document: ConfirmDocument.Fields): Observable<ConfirmDocument.Response> {
        return Observable.create<ConfirmDocument.Response> {
            val req = ConfirmDocument(ConfirmDocument.Params(applicationId, documentId, document))
            core.network.request(req) { response ->
                response.result?.let { resp ->
                    it.onNext(resp)
                    it.onComplete()
                }
                response.error?.let { err ->
                    it.tryOnError(err)
                }
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    suspend fun requestGetApplications(applicationId: String?): List<ApplicationObject> {
        return suspendCancellableCoroutine { obs ->
            val req = GetApplication(GetApplication.Params(applicationId))
            core.network.request(req) { response ->
                response.result?.let {
                    // The applications are synced to the database before the caller is resumed, so
                    // the returned list reflects what syncApplications collected.
                    val saved = syncApplications(it.application)
                    obs.resume(saved)
                }
                response.error?.let {
                    // An error still completes the call, with no applications
                    obs.resume(emptyList())
                    Logger.log(
                        "PassportController:requestGetApplications",
                        it
                    )
                }
            }
        }
    }

    suspend fun checkLevelIdentity(countryCode: String, level: Int): Boolean {
        return suspendCancellableCoroutine {  obs ->
            try {
                // CheckLevelIdentityLookup receives the continuation and is expected to resume it
                // with the answer; if starting the lookup throws, the caller gets false instead.
                core.database.run(CheckLevelIdentityLookup(obs, countryCode, level))
            } catch (e: Exception) {
                obs.resume(false)
            }
        }
    }


}
