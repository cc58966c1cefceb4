/*
 * Creates the chat tables in a fixed order (messages, channels, roles, members, gifs), running
 * ChannelObject.migrateChat on the database right after the channel table is created.
 */
package nexus.chat.migrations

import com.bloomberg.selekt.android.SQLiteDatabase

import nexus.chat.models.ChannelMemberObject
import nexus.chat.models.ChannelObject
import nexus.chat.models.ChannelRoleObject
import nexus.chat.models.GifObject
import nexus.chat.models.MessageObject
import nexus.core.db.Migration

class ChatMigration : Migration() {
  override var version = "chat_init1"
  override var createdAt = 6L

  override fun migrateDatabase(db: SQLiteDatabase) {
    db.exec(MessageObject.createTable())
    db.exec(ChannelObject.createTable())
    // migrateChat receives the database itself rather than a SQL string, so it runs only once the
    // channel table exists.
    ChannelObject.migrateChat(db)
    db.exec(ChannelRoleObject.createTable())
    db.exec(ChannelMemberObject.createTable())
    db.exec(GifObject.createTable())
  }
}
