/*
 * Checks, under Robolectric with a bare Application, that an NCPContext built on an account
 * directory resolves a database name to a file in that directory, with ".db" appended.
 */
package nexus.core.extentions

import android.app.Application
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NCPContextTest {
    @Test
    fun accountDatabasesLiveUnderTheirOwnPath() {
        val context = NCPContext("/data/acc1", RuntimeEnvironment.getApplication())
        assertEquals(File("/data/acc1/core.db"), context.getDatabasePath("core"))
    }
}
