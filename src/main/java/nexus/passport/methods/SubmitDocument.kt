/*
 * Describes the request and response for the "document.submit" endpoint. SubmitDocument wraps
 * Params with a method name, a version and a per-instance id, and leaves error and result unset
 * until a reply is assigned to them. A reply's Response carries a Document, whose optional MRZ
 * holds either Passport or IDCard fields. Numeric codes for failures are grouped in Error.
 */
package nexus.passport.methods

import java.util.Locale
import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class SubmitDocument(override var params: Params) : EndpointRequestType<SubmitDocument.Params, SubmitDocument.Response> {

    override var method = "document.submit"
    override var version = 1.0
    /**
     * A new random id is made for each instance; uppercasing with Locale.ROOT keeps the hex
     * letters the same on any device locale.
     */
    override var id = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    /**
     * Both error and result are lateinit, so reading either before it has been assigned throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var error: EndpointError
    override lateinit var result: Response

    /**
     * Only forced and geo are optional; they default to null when the caller leaves them out.
     */
    @Serializable
    class Params(
            var applicationID: String,
            var documentType: String,
            var countryCode: String,
            var set: String,
            var filename: String,
            var forced: Boolean? = null,
            var geo: GeoLocation? = null
    ) : NetworkObject()

    @Serializable
    data class Response(
            var message: String? = null,
            var document: Document
    ) : NetworkObject()

    /**
     * documentID and mrz are nullable, so a Document can come back with just its application, set
     * and status.
     */
    @Serializable
    class Document(var applicationID: String, var setID: String, var status: String, var documentID: String? = null, var mrz: MRZ? = null) : NetworkObject()

    @Serializable
    class GeoLocation(var longitude: Double,
                      var latitude: Double,
                      var date: Long
    ) : NetworkObject()

    /**
     * Both members are nullable, so callers must check which one, if either, is present.
     */
    @Serializable
    class MRZ(var passport: Passport? = null, var idcard: IDCard? = null) : NetworkObject()

    /**
     * Dates are Long values, and each check* string sits beside a matching valid* flag.
     */
    @Serializable
    class Passport(var validScore: Int,
                   var type: String,
                   var country: String,
                   var number: String,
                   var DOB: Long,
                   var expirationDate: Long,
                   var issueDate: Long,
                   var nationality: String,
                   var sex: String,
                   var names: String,
                   var lastName: String,
                   var personalNumber: String,
                   var checkNumber: String,
                   var checkDOB: String,
                   var checkExpirationDate: String,
                   var checkComposite: String,
                   var checkPersonalNumber: String,
                   var validNumber: Boolean,
                   var validDateOfBirth: Boolean,
                   var validExpirationDate: Boolean,
                   var validComposite: Boolean,
                   var validPersonalNumber: Boolean
    ) : NetworkObject()

    /**
     * Unlike Passport, this adds nationalID and optionalData, has no personal-number check, and
     * names its flag validDOB instead of validDateOfBirth, so shared mapping code must handle each
     * type on its own.
     */
    @Serializable
    class IDCard(var validScore: Int,
                 var type: String,
                 var country: String,
                 var number: String,
                 var nationalID: String,
                 var DOB: Long,
                 var sex: String,
                 var expirationDate: Long,
                 var issueDate: Long,
                 var nationality: String,
                 var optionalData: String? = null,
                 var names: String,
                 var lastName: String,
                 var checkNumber: String,
                 var checkDOB: String,
                 var checkExpirationDate: String,
                 var checkComposite: String,
                 var validNumber: Boolean,
                 var validDOB: Boolean,
                 var validExpirationDate: Boolean,
                 var validComposite: Boolean
    ) : NetworkObject()

    // Error codes of the document.submit endpoint
    object Error {
        // The codes are not listed in numeric order: 300025 appears further down, and
        // recognizeError sits outside the 3000xx range.
        const val unauthorized = 300019
        const val applicationNotFound = 300020
        const val docTypeNotFound = 300021
        const val docCountryMissMatch = 300022
        const val fileNotFound = 300023
        const val serverError = 300024
        const val noIssueDate = 300026
        const val noExpiryDate = 300027
        const val noDOB = 300028
        const val fileInfoNotFound = 300029
        const val lowScore = 300030
        const val notRecognized = 300031
        const val noSex = 300032
        const val criticalError = 300025
        const val getFileError = 300050
        const val recognizeError = 444444
    }
}
