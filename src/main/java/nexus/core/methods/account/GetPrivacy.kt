/*
 * Defines the request for the "account.privacy.get" method, which sends an empty Params object.
 * Its Response pairs a Privacy with a blocked array of strings. Privacy holds six PrivacyRule
 * fields, and each rule has a black list, a white list and a visibility string.
 */
package nexus.core.methods.account

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class GetPrivacy(override var params: Params):EndpointRequestType<GetPrivacy.Params, GetPrivacy.Response> {

    override var method: String =
        "account.privacy.get"

    override var id: String =
        UUID
            .randomUUID()
            .toString()
            .uppercase()

    override lateinit var error: EndpointError

    override lateinit var result: Response

    override var version:
            Double = 1.00

    /**
     * Params has no fields, so the request carries an empty parameter object.
     */
    @Serializable
    class Params: NetworkObject()

    @Serializable
    data class Response(

        var privacy: Privacy,

        var blocked: Array<String>

    ): NetworkObject() {
        /**
         * The blocked array is hashed by its elements through contentHashCode rather than by its
         * identity, then folded into privacy's hash with the usual multiplier of 31.
         */
        override fun hashCode(): Int {
            var result = privacy.hashCode()
            result = 31 * result + blocked.contentHashCode()
            return result
        }
    }

    data class Privacy(

        var phoneNumber: PrivacyRule,

        var status: PrivacyRule,

        var avatar: PrivacyRule,

        var call: PrivacyRule,

        var groupInvite: PrivacyRule,

        var payment: PrivacyRule

    )

    data class PrivacyRule(

        var blackList:
                Array<String>,

        var whiteList:
                Array<String>,

        var visibility:
                String

    ) {

        /**
         * These are the expected values for visibility. The field is a plain String and is not
         * checked against them.
         */
        object Visibility {

            const val contacts =
                "CONTACTS"

            const val all =
                "ALL"

            const val entity =
                "ENTITY"

            const val nobody =
                "NOBODY"
        }

        /**
         * With both lists empty, each contentHashCode is 1, so result becomes 1, then 31*1+1 = 32,
         * then 992 plus visibility.hashCode().
         */
        override fun hashCode(): Int {
            var result =
                blackList.contentHashCode()

            result =
                31 * result + whiteList.contentHashCode()

            result =
                31 * result + visibility.hashCode()

            return result
        }
    }

}
