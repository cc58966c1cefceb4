/*
 * Holds values under string keys, wrapping each one in Value so the whole map can be told about an
 * account switch, a connection state change or a resync in one call. Each broadcast method walks
 * every entry, and each Value passes the event on only when its content is an AnyController or a
 * Kit; any other content ignores it. Storing null under a key removes that key, so a present key
 * never holds a null value.
 */
package nexus.core.util

import nexus.core.controllers.NetworkController
import nexus.core.kit.Account
import nexus.core.kit.AnyController
import nexus.core.kit.Kit

class Storage {
    /**
     * Keys map to AnyStorageValue, so entries that are not Value still get the broadcasts but read
     * back as null through get.
     */
    var storage: HashMap<String, AnyStorageValue>

    init {
        storage = hashMapOf()
    }
    /**
     * Each when below checks the runtime type of the stored content, so a value that is neither an
     * AnyController nor a Kit makes the call do nothing.
     */
    class Value<T>(var value: T) : AnyStorageValue {
        override fun switchAccount(account: Account) {
            when (value) {
                is AnyController -> (value as AnyController).switchAccount(account)
                is Kit -> (value as Kit).switchAccount(account)
            }
        }

        override fun socketChange(state: NetworkController.ConnectionState) {
            when (value) {
                is AnyController -> (value as AnyController).socketChange(state)
                is Kit -> (value as Kit).socketChange(state)
            }
        }

        override fun reSync() {
            when (value) {
                is AnyController ->  (value as AnyController).reSync()
                is Kit ->  (value as Kit).reSync()
            }
        }
    }

    /**
     * Storage.switchAccount, socketChange and reSync visit the entries in HashMap order, so no
     * order between entries can be assumed.
     */
    fun switchAccount(account: Account) {
        storage.forEach { (_, value) -> value.switchAccount(account) }
    }

    fun socketChange(state: NetworkController.ConnectionState) {
        storage.forEach { (_, value) -> value.socketChange(state) }
    }

    fun reSync() {
        storage.forEach { (_, value) -> value.reSync() }
    }

    /**
     * T is reified, so the cast is checked at runtime: a missing key gives null, and a value of
     * another type throws ClassCastException instead of returning null.
     */
    inline fun <reified T> get(key: String): T? {
        return (storage[key] as? Value<*>)?.value as T?
    }

    /**
     * Untyped read for callers that cannot supply a type; the JVM name keeps it from clashing with
     * the generic get.
     */
    @JvmName("getValue")
    operator fun get(key: String): Any? = (storage[key] as? Value<*>)?.value

    /**
     * For example, set("a", 5) stores Value(5), and a later set("a", null) deletes "a" instead of
     * storing null.
     */
    operator fun <T> set(key: String, value: T?) {
        if (value != null) storage[key] = Value(value) else storage.remove(key)
    }

    fun clear() {
        storage.clear()
    }
}
