/*
 * Applies a batch of server applications to the local database, creating or updating one stored
 * record per applicationID, and after every single upsert publishes the complete stored list
 * through the kit's applicationUpdateEvent.
 */
package nexus.passport

import com.bloomberg.selekt.android.SQLiteDatabase

import nexus.core.NCPCore
import nexus.core.util.Logger
import nexus.passport.methods.PassportManager
import nexus.passport.models.ApplicationObject

/**
 * Upserts each application by applicationID, then publishes the stored applications. The synced
 * applications are added to saved.
 */
internal class SyncApplicationsBlock(private val applications:Array<PassportManager.Application>, private val controller: PassportController, private val saved: ArrayList<ApplicationObject> = arrayListOf()):  (SQLiteDatabase) -> Unit{
    override fun invoke(db: SQLiteDatabase) {
        try {
            applications.forEach { app ->
                var newAccount = false

                (ApplicationObject.findBy(db, app.applicationID) ?: run {
                    newAccount = true
                    ApplicationObject(app.applicationID, app.accountID)
                }).apply {
                    status = app.status
                    firstName = app.firstName
                    lastName = app.lastName
                    countryName = app.countryName
                    countryISOCode = app.countryISOCode
                    // These four fields change only on non-null input, so stored timestamps and
                    // level survive a partial update.
                    app.createdAt?.let { createdAt = it }
                    app.updatedAt?.let { updatedAt = it }
                    app.submittedAt?.let { submittedAt = it }
                    app.verificationLevel?.let { verificationLevel = it }
                    if (newAccount) insert(
                        db
                    ) else update(db)

                    // This runs inside the loop, so three applications yield three publications,
                    // each the full list read after that upsert.
                    ApplicationObject.findAll(db).run {
                        NCPCore.instance.passportKit.applicationUpdateEvent.accept(ArrayList(this.toList()))
                    }
                    // Each synced application is handed back to the caller.
                    saved.add(this)
                }
            }
        }catch (ex:Exception){
            // A failure stops the loop; applications handled before it stay written and in saved.
            // A missing PassportKit also lands here.
            controller.apply {
                ex.printStackTrace()
                Logger.log(TAG, "syncApplications: $ex")
            }
        }
    }
}
