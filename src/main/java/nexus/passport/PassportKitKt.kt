/*
 * Reads the kit that PassportKit's init registers under "PassportKit"; when no Storage.Value is
 * stored there, an Exception is thrown instead.
 */
package nexus.passport

import nexus.core.NCPCore
import nexus.core.util.Storage

val NCPCore.passportKit: PassportKit @JvmName("passportKitOf") get() = (storage.storage["PassportKit"] as? Storage.Value<*>)?.let { it.value as PassportKit }
?: throw Exception("PassportKit not inited")

/** The plain-function form the callers use. */
fun getPassportKit(core: NCPCore): PassportKit = core.passportKit
