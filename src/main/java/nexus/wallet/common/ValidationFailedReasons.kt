/*
 * Groups optional failure reasons; a null field means that reason is absent, and both source
 * fields use SourceLimits.
 */
package nexus.wallet.common

import nexus.core.methods.NetworkObject

class ValidationFailedReasons(
        var profileLimitExceeded: ProfileLimitExceeded? = null,
        var profileSuspended: ProfileSuspended? = null,
        var sourceNotWithinLimits: SourceLimits? = null,
        var profileSourceNotWithinLimits: SourceLimits? = null
): NetworkObject() {}
