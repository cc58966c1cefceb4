/*
 * Finds a status for the main application in the local database and hands it to a suspended
 * coroutine. Applications in APPROVED, APPROVED_NEED_REVIEW or PENDING are preferred. Otherwise
 * the status of the first stored application is used. If nothing is stored, a background fetch is
 * launched and null is returned at once.
 */
package nexus.passport

import com.bloomberg.selekt.android.SQLiteDatabase
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nexus.passport.methods.PassportManager
import nexus.passport.models.ApplicationObject

internal class MainAppStatusLookup(private val obs: CancellableContinuation<PassportManager.ApplicationStatus?>,
        private val passportController: PassportController)
    : (SQLiteDatabase) -> Unit {

    override fun invoke(database: SQLiteDatabase) {
        val applications = ApplicationObject.findByStatus(
                database,
                arrayOf("APPROVED",
                        "APPROVED_NEED_REVIEW",
                        "PENDING")
        )
        if (applications.isNotEmpty())
            // Takes the first match in the order findByStatus returns; the order of the status
            // array does not rank the statuses here.
            obs.resume(applications.first().status)
        else {
            val latestApp = ApplicationObject.findAll(database).firstOrNull()
            latestApp?.run {
                obs.resume(status)
            } ?: run {
                // Nothing stored locally yet: fetch in the background and report no status for now
                CoroutineScope(Dispatchers.IO).launch {
                    // This coroutine is not tied to the caller's scope, so the fetch keeps running
                    // after obs has been resumed with null.
                    passportController.requestGetApplications(null)
                }
                obs.resume(null)
            }
        }
    }
}
