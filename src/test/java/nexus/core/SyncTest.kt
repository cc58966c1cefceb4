package nexus.core

import nexus.core.controllers.NetworkController.ConnectionState
import org.junit.Assert.assertEquals
import org.junit.Test
import stubserver.obj
import us.jalrelin.app.AppTest

/** After a lost connection the websocket comes back and catches up (session.queue.difference) on what it missed. */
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
}
