/*
 * Wraps a context so that named databases resolve to "<dbPath>/<name>.db" instead of the default
 * database directory.
 */
package nexus.core.extentions

import android.content.Context
import android.content.ContextWrapper

import java.io.File

class NCPContext(var dbPath: String, base: Context) : ContextWrapper(base) {

    /**
     * For example, name "core" maps to "$dbPath/core.db", while null defers to the wrapped
     * context.
     */
    override fun getDatabasePath(name: String?): File = if (name != null ){
        File("$dbPath/$name.db")
    } else {
        super.getDatabasePath(null)
    }
}
