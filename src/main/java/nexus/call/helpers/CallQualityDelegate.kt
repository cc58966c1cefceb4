/*
 * Exposes, through one read-only property, the Activity an implementer supplies.
 */
package nexus.call.helpers

import android.app.Activity

interface CallQualityDelegate {

    val activity: Activity
}
