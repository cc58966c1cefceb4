package nexus.contact

import kotlinx.coroutines.CoroutineScope

import nexus.core.NCPCore

// Coroutine body that clears the alternative names of all profiles in the database
internal val cleanProfilesAltNameTask: suspend CoroutineScope.() -> Unit = {
  NCPCore.instance.database.run(
    CleanProfilesAltNameAction
  )
}
