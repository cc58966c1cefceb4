/*
 * Resumes a coroutine with whether the user holds an approved application for a country at or
 * above a required verification level. It checks this against the stored ApplicationObject rows.
 */
package nexus.passport

import com.bloomberg.selekt.android.SQLiteDatabase

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.passport.methods.PassportManager
import nexus.passport.models.ApplicationObject

class CheckLevelIdentityLookup(
    private val obs: CancellableContinuation<Boolean>,
    private val countryCode: String,
    private val level: Int
) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        // The country comparison is case-insensitive, and a null verificationLevel counts as 0.
        // For example, a stored "GB" at level 2 matches the code "gb" with level 1.
        ApplicationObject.findAll(db).run {
            // Only the first matching application decides the result
            firstOrNull { entity: ApplicationObject ->
                entity.countryISOCode?.lowercase() == countryCode.lowercase()
                        && (entity.verificationLevel ?: 0) >= level
            }?.status.run {
                // With no matching application the status is null and the answer is false.
                // APPROVED_NEED_REVIEW counts as approved.
                this == PassportManager.ApplicationStatus.APPROVED
                        || this == PassportManager.ApplicationStatus.APPROVED_NEED_REVIEW
            }.run { obs.resume(this) }
        }
    }
}
