// Stand-in for the app's backend, for tests and the start: the contact book. contact.sync, contact.add,
// contact.delete, contact.delete.all, contact.get (pages), and the contact.* notifications: the owner's own
// changes, a number in someone's book that signs up later (contact.joined), an account behind a contact that
// changes or drops its number or is deleted. Each phone of a contact carries the accounts that hold the number.
package stubserver

import com.google.gson.JsonObject
import java.util.UUID

private class BookPhone(val number: String, val type: String) {
    val accountIds = LinkedHashSet<String>()
}

private class BookContact(val localId: String) {
    val foreignIds = LinkedHashSet<String>()
    /** The other ContactParams fields (names, organisation, emails, urls, ...) as the app sent them. */
    var fields = JsonObject()
    var phones = listOf<BookPhone>()
    val createdAt = now()
    var updatedAt = now()

    fun json() = fields.deepCopy().apply {
        add("foreignIDs", toJson(foreignIds))
        addProperty("localID", localId)
        if (!has("contactType")) addProperty("contactType", "person")
        add("phones", toJson(phones.map { obj("number" to it.number, "type" to it.type, "accountIDs" to it.accountIds) }))
        addProperty("createdAt", createdAt)
        addProperty("updatedAt", updatedAt)
    }
}

/** Each account's book: localID -> contact. */
private val StubServer.books get() = part("contact") { HashMap<String, LinkedHashMap<String, BookContact>>() }

private fun StubServer.book(owner: String) = books.getOrPut(owner) { LinkedHashMap() }

/** Adds or updates a contact from ContactParams: found by localID, else by foreignID. */
private fun StubServer.save(owner: String, p: JsonObject): BookContact {
    val book = book(owner)
    val foreignId = p.s("foreignID")
    val c = p.s("localID")?.let { book[it] } ?: foreignId?.let { f -> book.values.firstOrNull { f in it.foreignIds } }
        ?: BookContact(UUID.randomUUID().toString()).also { book[it.localId] = it }
    foreignId?.let { c.foreignIds += it }
    c.fields = p.deepCopy().apply { listOf("foreignID", "localID", "phones", "createdAt", "updatedAt").forEach { remove(it) } }
    c.phones = p.objs("phones").mapNotNull { ph ->
        ph.s("number")?.let { n ->
            BookPhone(n, ph.s("type") ?: "mobile").apply {
                val phone = normPhone(n)
                accounts.values.filter { it.status == "ACTIVE" && phone != null && it.phone == phone }.forEach { accountIds += it.id }
            }
        }
    }
    c.updatedAt = now()
    return c
}

private fun StubServer.synced(owner: String, contacts: Collection<BookContact>) {
    if (contacts.isNotEmpty()) notify(owner, "contact.sync.notification", obj("contacts" to contacts.map { it.json() }))
}

private fun StubServer.removed(owner: String, c: BookContact) {
    book(owner).remove(c.localId)
    notify(owner, "contact.delete.notification", obj("localID" to c.localId))
}

/** Unlinks the account from the numbers other than keep in every book; tells each owner concerned (method, params),
 *  which is all the owner's app needs to unlink it too. */
private fun StubServer.unlink(accountId: String, keep: String?, method: String, params: JsonObject) {
    books.forEach { (owner, book) ->
        val changed = LinkedHashSet<BookContact>()
        book.values.forEach { c -> c.phones.forEach { if (normPhone(it.number) != keep && it.accountIds.remove(accountId)) changed += c } }
        if (changed.isNotEmpty()) {
            notify(owner, method, params)
            changed.forEach { it.updatedAt = now() }
        }
    }
}

fun StubServer.installContacts() {
    isContact = { owner, viewer -> books[owner]?.values?.any { c -> c.phones.any { viewer in it.accountIds } } == true }
    related += { id -> books.filterValues { book -> book.values.any { c -> c.phones.any { id in it.accountIds } } }.keys }

    // A number got an account: the books that hold it link it, their owners hear that the contact joined.
    onPhoneChanged += { id, old ->
        val a = accounts.getValue(id)
        val phone = a.phone
        if (old != null) {
            if (phone == null) unlink(id, null, "contact.phone.removed.notification", obj("accountID" to id, "number" to old))
            else unlink(id, phone, "contact.phone.changed.notification", obj("accountID" to id, "newNumber" to phone, "oldNumber" to old))
        }
        if (phone != null) books.forEach { (owner, book) ->
            val hits = book.values.mapNotNull { c ->
                c.phones.firstOrNull { normPhone(it.number) == phone && id !in it.accountIds }?.let { c to it }
            }
            hits.forEach { (c, ph) -> ph.accountIds += id; c.updatedAt = now() }
            hits.firstOrNull()?.let { (_, ph) ->
                notify(owner, "contact.joined.notification", obj("accountID" to id, "status" to a.status, "phone" to ph.number,
                    "localIDs" to hits.map { it.first.localId }))
            }
        }
    }

    onAccountDeleted += { id -> unlink(id, null, "contact.account.deleted.notification", obj("accountID" to id, "deletedAt" to now())) }

    // overwrite = true: the book becomes exactly these contacts.
    on("contact.sync") {
        if (params.get("contacts")?.isJsonArray != true) fail(Err.BAD_PARAMS, "Missing contacts")
        val saved = params.objs("contacts").map { server.save(me.id, it) }
        if (params.b("overwrite") == true) (server.book(me.id).values - saved.toSet()).forEach { server.removed(me.id, it) }
        server.synced(me.id, saved)
        obj("message" to "${saved.size} contacts synced")
    }

    on("contact.add") {
        val c = server.save(me.id, params.o("contact") ?: fail(Err.BAD_PARAMS, "Missing contact"))
        server.synced(me.id, listOf(c))
        obj("contact" to c.json())
    }

    on("contact.delete") {
        val c = server.book(me.id)[params.need("localID")] ?: fail(Err.NOT_FOUND, "Contact not found")
        server.removed(me.id, c)
        obj("message" to "Contact deleted")
    }

    on("contact.delete.all") {
        server.book(me.id).clear()
        server.notify(me.id, "contact.delete.all.notification", JsonObject())
        obj("message" to "All contacts deleted")
    }

    // Pages count from 1.
    on("contact.get") {
        val page = params.o("page")
        val number = (page?.i("page") ?: 1).coerceAtLeast(1)
        val per = (page?.i("per") ?: 100).coerceIn(1, 500)
        val all = server.book(me.id).values
        obj("metadata" to obj("page" to number, "per" to per, "total" to all.size),
            "contacts" to all.drop((number - 1) * per).take(per).map { it.json() })
    }
}

/** The account moves to another number (or none), as account.phone.set does once its code is checked. For tests. */
fun StubServer.changePhone(accountId: String, phone: String?) = synchronized(lock) {
    val a = accounts.getValue(accountId)
    val old = a.phone
    a.phone = phone?.let { normPhone(it) ?: error("bad phone $it") }
    onPhoneChanged.forEach { it(a.id, old) }
    profileChanged(a)
}
