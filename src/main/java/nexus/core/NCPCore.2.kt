package nexus.core

import com.google.gson.Gson

/**
 * Default Gson is thread-safe, so this one instance serves all callers.
 */
val jsonSerializer = Gson()
