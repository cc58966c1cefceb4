package nexus.core

import com.squareup.moshi.Types
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import nexus.core.controllers.NetworkController.ConnectionState
import nexus.core.controllers.file
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.SystemPing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import stubserver.StoredFile
import stubserver.notification
import stubserver.obj
import us.jalrelin.app.AppTest

/**
 * After a lost connection the websocket comes back and catches up (session.queue.difference) on what it missed; pushes and
 * replies are taken in, and files are loaded from the stand-in.
 */
class SyncTest : AppTest() {
    @Test
    fun updatesMissedWhileOfflineArriveAfterTheReconnect() {
        val activity = signedIn("+12025560700")
        val id = server.accountId("+12025560700")!!
        val network = NCPCore.getInstance().network
        waitFor("the socket synced") { server.online(id) && network.currentState == ConnectionState.SYNCED }
        val session = server.sessionIds(id).single()
        // the user's other device renames them while this one's connection is lost: the push only queues
        val other = Party(id)
        synchronized(server.lock) {
            server.dropSockets(id)
            other.ask("account.set.profile", obj("firstname" to "Offline"))
        }
        waitFor("the missed name", 20) { activity.withText("Offline") != null }
        waitFor("the queue taken") { NCPCore.getInstance().currentAccount!!.askCounter == server.accounts[id]!!.seq }
        assertEquals(true, server.online(id))
        assertEquals(setOf(session, other.session.id), server.sessionIds(id).toSet())
    }

    @Test
    fun systemInfoPushIsStored() {
        signedIn("+12025560701")
        NCPCore.getInstance().network.socketReceivedData(notification("system.info.notification",
            obj("systemID" to "support", "name" to "Support", "color" to "#2196F3", "description" to "Help desk")))
        NCPCore.getInstance().database.connection.query("SELECT name FROM system_table WHERE systemId = ?", arrayOf("support")).use {
            assertEquals(true, it.moveToFirst())
            assertEquals("Support", it.getString(0))
        }
    }

    @Test
    fun replyWithoutErrorKeyIsRead() {
        val type = Types.newParameterizedType(ResponseModel::class.java, SystemPing.Response::class.java)
        val reply = NCPCore.getInstance().json.adapter<ResponseModel<SystemPing.Response>>(type)
            .fromJson("{\"method\":\"system.ping\",\"id\":\"1\",\"version\":1.0,\"result\":{}}")!!
        assertNull(reply.error)
    }

    @Test
    fun twoLoadsOfTheSameImageBothGetTheFile() {
        signedIn("+12025560702")
        val id = server.accountId("+12025560702")!!
        synchronized(server.lock) { server.files["photo-1"] = StoredFile("photo-1", "photo.jpg", "image/jpeg", ByteArray(4096) { it.toByte() }, id) }
        val files = NCPCore.getInstance().file
        val loads = runBlocking {
            val first = async { files.loadImage("photo-1", false).toList() }
            val second = async { files.loadImage("photo-1", false).toList() }
            listOf(first.await(), second.await())
        }
        // The running task is sent as it changes, so its own load may read SUCCESS more than once.
        assertEquals(listOf(true, true), loads.map { it.isNotEmpty() })
    }
}
