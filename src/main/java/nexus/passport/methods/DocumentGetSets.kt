/*
 * Models the "document.get.sets" request and its reply. Each DocumentGetSets takes Params holding
 * a country ISO code, and gets an uppercase UUID id and version 1.0 when it is built. Its Response
 * holds an array of DocumentSet, and each set nests DocumentType entries with their DocumentInfo
 * texts. The nested objects hold fixed string and numeric codes.
 */
package nexus.passport.methods

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class DocumentGetSets(
    override var params: Params
) : EndpointRequestType<DocumentGetSets.Params, DocumentGetSets.Response> {

    override var method: String = "document.get.sets"

    /**
     * Body properties are outside the data-class constructor, so equals and hashCode ignore id,
     * and copy() reruns this initializer, which gives the copy a fresh id.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()

    override var version: Double = 1.0

    /**
     * Reading error or result before either is assigned throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var error: EndpointError

    override lateinit var result: Response

    object Error {
        const val unAuth = 300015

        const val docSetIdNotFound = 300016
    }

    @Serializable
    class Params(
        var countryISOCode: String
    ) : NetworkObject()

    object SexType {
        const val Male = "M"
        const val Female = "F"
        const val Unknown = "Unknown"
    }


    @Serializable
    class DocumentType(
        var ID: String? = null,
        var name: String,
        var note: String? = null,
        var pageFields: MutableMap<String, String>? = null,
        var type: String,
        var order: Int,
        var info: DocumentInfo,
        var status: String? = null
    ) : NetworkObject()

    @Serializable
    class DocumentInfo(
        var shortDesc: String,
        var title: String,
        var comment: String? = null,
        var description: String,
        var languageISO: String
    ) : NetworkObject()

    object DocName {
        const val ID_CARD_FRONT = "ID_CARD_FRONT"
        const val ID_CARD_BACK = "ID_CARD_BACK"
        const val PASSPORT_FRONT = "PASSPORT_FRONT"
        const val SELFIE = "SELFIE"
    }

    object DocStatus {
        const val SUBMITTED = "SUBMITTED"
        const val APPROVED = "APPROVED"
        const val REJECTED = "REJECTED"
        const val NONE = "NONE"
    }

    object DocType {
        const val ID = "ID"
        const val PASSPORT = "P"
        /**
         * The wire value for passports is "P", not "PASSPORT", so compare against this constant
         * rather than against the name.
         */
        const val PHOTO = "PHOTO"
        const val SELFIE = "SELFIE"
        const val UNKNOWN = "UNKNOWN"
    }

    /**
     * Data-class equality compares the sets array by reference, so two Responses are equal only
     * when they hold the same array instance.
     */
    @Serializable
    data class Response(
        var sets: Array<DocumentSet>
    ) : NetworkObject()

    @Serializable
    class DocumentSet(
        var name: String,
        var verificationLevel: Int,
        var types: Array<DocumentType>,
        var ID: String? = null,
        var ts: Double? = null,
        var note: String? = null,
        var projectID: String? = null
    ) : NetworkObject()
}
