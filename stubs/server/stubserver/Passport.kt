// Stand-in for the app's backend, for tests and the start: identity verification. document.get.countries,
// document.get.sets, document.application.get / start / reset / amend / submit, document.submit (an uploaded
// file; a passport page or an ID card's back is read back as an MRZ made from what the stand-in holds for the
// account), document.confirm, and the application.sync / application.changed notifications. Tests play the
// operator with reviewApplication.
package stubserver

import com.google.gson.JsonObject
import java.io.ByteArrayInputStream
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import javax.imageio.ImageIO

private class PassportDocType(val name: String, val type: String, val title: String, val description: String)

private class PassportSet(val id: String, val name: String, val level: Int, val types: List<PassportDocType>)

private val SELFIE = PassportDocType("SELFIE", "SELFIE", "Selfie", "A photo of your face, looking straight at the camera")
private val ID_CARD = listOf(
    PassportDocType("ID_CARD_FRONT", "ID", "ID card, front", "The side of your ID card with your photo"),
    PassportDocType("ID_CARD_BACK", "ID", "ID card, back", "The side of your ID card with the machine-readable lines"),
    SELFIE)
private val PASSPORT = listOf(
    PassportDocType("PASSPORT_FRONT", "P", "Passport", "The page of your passport with your photo and the machine-readable lines"),
    SELFIE)

private class PassportCountry(val iso: String, val iso3: String, val name: String) {
    val sets = listOf(PassportSet("$iso-ID", "ID card", 1, ID_CARD), PassportSet("$iso-P", "Passport", 2, PASSPORT))
}

private val COUNTRIES = listOf(PassportCountry("TJ", "TJK", "Tajikistan"), PassportCountry("UZ", "UZB", "Uzbekistan"),
    PassportCountry("KZ", "KAZ", "Kazakhstan"), PassportCountry("RU", "RUS", "Russia"),
    PassportCountry("DE", "DEU", "Germany"), PassportCountry("US", "USA", "United States")).associateBy { it.iso }
private val CATALOGUE_TS = now()

private class PassportDoc(val id: String, val set: PassportSet, val type: PassportDocType, val fileId: String, val geo: JsonObject?) {
    var status = "SUBMITTED"
    var note: String? = null
}

private class PassportApp(val id: String, val accountId: String, val country: PassportCountry) {
    var status = "NEW"
    val createdAt = now()
    var updatedAt = now()
    var submittedAt: Long? = null
    var level: Int? = null
    var firstName: String? = null
    var lastName: String? = null
    val docs = ArrayList<PassportDoc>()

    fun json() = obj("applicationID" to id, "accountID" to accountId, "status" to status, "countryName" to country.name,
        "countryISOCode" to country.iso, "firstName" to firstName, "lastName" to lastName, "createdAt" to createdAt,
        "updatedAt" to updatedAt, "submittedAt" to submittedAt, "verificationLevel" to level)
}

private class PassportState {
    val apps = LinkedHashMap<String, PassportApp>()
    /** The passport data each account confirmed (document.confirm): later reads of its documents give it back. */
    val confirmed = HashMap<String, JsonObject>()
}

private val StubServer.passport get() = part("passport") { PassportState() }

private fun PassportApp?.latest(set: PassportSet, type: PassportDocType) = this?.docs?.lastOrNull { it.set === set && it.type === type }

private fun PassportApp?.typeStatus(set: PassportSet, type: PassportDocType) = latest(set, type)?.status ?: "NONE"

private fun PassportApp?.setStatus(set: PassportSet): String {
    val statuses = set.types.map { typeStatus(set, it) }
    return when {
        statuses.all { it == "NONE" } -> "NOT_STARTED"
        "REJECTED" in statuses -> "REJECTED"
        statuses.all { it == "APPROVED" } -> "APPROVED"
        else -> "IN_PROGRESS"
    }
}

private fun setJson(set: PassportSet, app: PassportApp?) = obj("ID" to set.id, "name" to set.name, "verificationLevel" to set.level,
    "ts" to CATALOGUE_TS, "types" to set.types.mapIndexed { i, t ->
        obj("ID" to "${set.id}-${t.name}", "name" to t.name, "note" to app.latest(set, t)?.note, "type" to t.type, "order" to i + 1,
            "info" to obj("shortDesc" to t.title, "title" to t.title, "description" to t.description, "languageISO" to "en"),
            "status" to app.typeStatus(set, t))
    })

/** The account's application for the country (one each). */
private fun StubServer.application(accountId: String, country: PassportCountry) =
    passport.apps.values.lastOrNull { it.accountId == accountId && it.country === country }

private fun StubServer.changed(app: PassportApp) {
    app.updatedAt = now()
    notify(app.accountId, "application.changed.notification", app.json())
}

private fun Call.country(iso: String?, code: Int) = COUNTRIES[iso?.uppercase()] ?: fail(code, "No such country")

private fun Call.app(id: String?, code: Int) = server.passport.apps[id ?: fail(Err.BAD_PARAMS, "Missing applicationID")]
    ?.takeIf { it.accountId == me.id } ?: fail(code, "Application not found")

/** ICAO 9303 check digit: weights 7, 3, 1; digits count as themselves, A-Z as 10-35, the filler as 0. */
private fun check(s: String) = s.uppercase().mapIndexed { i, ch ->
    when (ch) {
        in '0'..'9' -> ch - '0'
        in 'A'..'Z' -> ch - 'A' + 10
        else -> 0
    } * intArrayOf(7, 3, 1)[i % 3]
}.sum().rem(10).toString()

/** What a passport page or an ID card's back reads as: the data the account confirmed before, else its profile names,
 *  the application's country, and a number and dates that follow from the account's id. */
private fun StubServer.mrz(a: Account, app: PassportApp, passportPage: Boolean): JsonObject {
    val held = passport.confirmed[a.id]
    val seed = (a.id.hashCode().toLong() and 0x7fffffff)
    fun text(k: String, default: String) = held?.s(k)?.takeIf { it.isNotBlank() } ?: default
    fun date(k: String, default: LocalDate) =
        held?.get(k)?.takeIf { it.isJsonPrimitive }?.asLong ?: default.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    fun yymmdd(ms: Long) = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyMMdd"))
    val issued = LocalDate.now(ZoneOffset.UTC).minusYears(1 + seed % 5).withDayOfMonth(1)
    val number = text("number", app.country.iso + "%07d".format(seed % 10_000_000))
    val personal = text("personal_number", "%014d".format(seed * 7919 % 100_000_000_000_000))
    val dob = date("date_of_birth", LocalDate.of(1970 + (seed % 35).toInt(), 1 + (seed % 12).toInt(), 1 + (seed % 28).toInt()))
    val expiry = date("expiration_date", issued.plusYears(10))
    val checks = listOf(number, yymmdd(dob), yymmdd(expiry), personal).map(::check)
    val composite = check(number + checks[0] + yymmdd(dob) + checks[1] + yymmdd(expiry) + checks[2] + personal + checks[3])
    val read = mapOf("validScore" to 100, "type" to text("type", if (passportPage) "P" else "ID"),
        "country" to text("country", app.country.iso3), "number" to number, "DOB" to dob, "expirationDate" to expiry,
        "issueDate" to date("issue_date", issued), "nationality" to text("nationality", app.country.iso3),
        "sex" to text("sex", "Unknown"), "names" to text("first_name", a.firstName.orEmpty()).uppercase(),
        "lastName" to text("last_name", a.lastName.orEmpty()).uppercase(), "checkNumber" to checks[0],
        "checkDOB" to checks[1], "checkExpirationDate" to checks[2], "checkComposite" to composite,
        "validNumber" to true, "validExpirationDate" to true, "validComposite" to true)
    return toJson(read + if (passportPage) mapOf("personalNumber" to personal, "checkPersonalNumber" to checks[3],
        "validDateOfBirth" to true, "validPersonalNumber" to true) else mapOf("nationalID" to personal, "validDOB" to true)) as JsonObject
}

/** The operator's review of the account's submitted application: its new documents are approved or rejected
 *  (with the note the app shows). For tests; false when nothing waits for review. */
fun StubServer.reviewApplication(accountId: String, approve: Boolean, note: String? = null): Boolean = synchronized(lock) {
    val app = passport.apps.values.lastOrNull { it.accountId == accountId && it.status in setOf("PENDING", "PENDING_AMEND") }
        ?: return@synchronized false
    app.docs.filter { it.status == "SUBMITTED" }.forEach { it.status = if (approve) "APPROVED" else "REJECTED"; it.note = note }
    app.level = app.country.sets.filter { app.setStatus(it) == "APPROVED" }.maxOfOrNull { it.level }
    app.status = if (approve) "APPROVED" else "REJECTED"
    changed(app)
    true
}

fun StubServer.installPassport() {
    billing.verifiedLevel = { accountId, iso ->
        synchronized(lock) { passport.apps.values.filter { it.accountId == accountId && it.country.iso == iso }.maxOfOrNull { it.level ?: 0 } ?: 0 }
    }

    on("document.get.countries") {
        obj("countries" to COUNTRIES.values.map { c ->
            val app = server.application(me.id, c)
            obj("ID" to c.iso, "ts" to CATALOGUE_TS, "name" to c.name, "ISOCode" to c.iso, "documentSet" to c.sets.map { setJson(it, app) })
        })
    }

    // The sets of the country, each document type with its status in the caller's application.
    on("document.get.sets") {
        val c = country(params.s("countryISOCode"), 300016)
        obj("sets" to c.sets.map { setJson(it, server.application(me.id, c)) })
    }

    on("document.application.get") {
        val id = params.s("applicationID")
        obj("application" to if (id == null) server.passport.apps.values.filter { it.accountId == me.id }.map { it.json() }
            else listOf(app(id, 300016).json()))
    }

    on("document.application.start") {
        val c = country(params.s("country"), 300004)
        val app = server.application(me.id, c) ?: PassportApp(UUID.randomUUID().toString(), me.id, c).also {
            it.firstName = me.firstName
            it.lastName = me.lastName
            server.passport.apps[it.id] = it
            server.notify(me.id, "application.sync.notification",
                obj("applications" to server.passport.apps.values.filter { a -> a.accountId == me.id }.map { a -> a.json() }))
        }
        app.json().apply {
            add("availableSets", toJson(c.sets.map { obj("setID" to it.id, "status" to app.setStatus(it), "level" to it.level) }))
        }
    }

    // A rejected application opens again (same id) for new documents.
    on("document.application.reset") {
        val app = server.application(me.id, country(params.s("country"), 300002)) ?: fail(300002, "Application not found")
        if (app.status !in setOf("NEW", "REJECTED", "REQUEST_MORE_DOCUMENTS")) fail(300003, "Only a rejected application is reset")
        app.status = "NEW"
        app.submittedAt = null
        server.changed(app)
        obj("applicationID" to app.id, "status" to app.status)
    }

    // An approved application takes new documents while it keeps its level.
    on("document.application.amend") {
        val app = app(params.s("applicationID"), Err.NOT_FOUND)
        if (app.status != "APPROVED") fail(Err.BAD_PARAMS, "Only an approved application is amended")
        app.status = "AMENDING"
        server.changed(app)
        obj("applicationID" to app.id, "status" to app.status)
    }

    // Needs one set whose every document is sent, some of them new.
    on("document.application.submit") {
        val app = app(params.s("applicationID"), 300011)
        if (app.status == "PENDING" || app.status == "PENDING_AMEND") fail(300009, "Application already submitted")
        val complete = app.country.sets.any { set ->
            val statuses = set.types.map { app.typeStatus(set, it) }
            statuses.all { it == "SUBMITTED" || it == "APPROVED" } && "SUBMITTED" in statuses
        }
        if (!complete) fail(300012, "Every document of a set is needed")
        app.status = if (app.status == "AMENDING") "PENDING_AMEND" else "PENDING"
        app.submittedAt = now()
        server.changed(app)
        app.json()
    }

    // A photo that can't be read is refused (the app then offers to send it forced).
    on("document.submit") {
        val app = app(params.s("applicationID"), 300020)
        if (!params.need("countryCode").equals(app.country.iso, true)) fail(300022, "The country does not match the application")
        val set = app.country.sets.firstOrNull { it.id == params.s("set") } ?: fail(300021, "Document set not found")
        val type = set.types.firstOrNull { it.name == params.s("documentType") } ?: fail(300021, "Document type not found")
        val file = server.files[params.need("filename")]?.takeIf { it.owner == me.id } ?: fail(300023, "File not found")
        val mrz = when {
            type.type == "P" -> "passport"
            type.name == "ID_CARD_BACK" -> "idcard"
            else -> null
        }
        val readable = try {
            ImageIO.read(ByteArrayInputStream(file.bytes)) != null
        } catch (e: Exception) {
            false
        }
        if (!readable && params.b("forced") != true) fail(if (mrz != null) 300031 else 300029, "The photo can't be read")
        val doc = PassportDoc(UUID.randomUUID().toString(), set, type, file.id, params.o("geo"))
        app.docs += doc
        app.updatedAt = now()
        obj("message" to "Document received", "document" to obj("applicationID" to app.id, "setID" to set.id,
            "status" to doc.status, "documentID" to doc.id,
            "mrz" to mrz?.takeIf { readable }?.let { obj(it to server.mrz(me, app, it == "passport")) }))
    }

    on("document.confirm") {
        val app = app(params.s("applicationID"), 300018)
        if (app.docs.none { it.id == params.s("documentID") }) fail(300018, "Document not found")
        val fields = params.o("document")?.o("passport") ?: fail(Err.BAD_PARAMS, "Missing document")
        server.passport.confirmed[me.id] = fields
        fields.s("first_name")?.takeIf { it.isNotBlank() }?.let { app.firstName = it }
        fields.s("last_name")?.takeIf { it.isNotBlank() }?.let { app.lastName = it }
        server.changed(app)
        obj("message" to "Document data saved")
    }
}
