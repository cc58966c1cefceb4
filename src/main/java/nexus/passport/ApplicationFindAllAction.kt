/*
 * Runs ApplicationObject.findAll on the given database, emits the list once and completes; any
 * exception fails the emitter instead.
 */
package nexus.passport

import com.bloomberg.selekt.android.SQLiteDatabase

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.ArrayList

import nexus.passport.models.ApplicationObject

internal class ApplicationFindAllAction(private val emitter: ObservableEmitter<ArrayList<ApplicationObject>>) : (SQLiteDatabase) -> Any {

    /**
     * Returns Unit on success or the Boolean from tryOnError on failure, which is why the result
     * type is Any.
     */
    override fun invoke(db: SQLiteDatabase): Any {
        return try {
            val applications = ApplicationObject.findAll(db)
            emitter.onNext(applications)
            emitter.onComplete()
            Unit
        } catch (error: Exception) {
            emitter.tryOnError(error)
        }
    }

}
