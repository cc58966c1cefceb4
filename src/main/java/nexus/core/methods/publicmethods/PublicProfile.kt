/*
 * Holds the public data of an account as a serializable network object: identity, names, avatar,
 * status, presence, phones, emails, languages and numeric fields such as ttl and birthday. Nested
 * serializable classes describe phone, email and presence entries, and nested constant groups list
 * codes for account types, visibility, categories, statuses, identifiers, phones and emails.
 * displayName derives a readable name from the stored fields each time it is read.
 */
package nexus.core.methods.publicmethods

import nexus.core.extentions.displayName
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

/**
 * The name some callers use for a profile.
 */
typealias PublicAccount = PublicProfile

@Serializable
open class PublicProfile : NetworkObject() {

  var ttl: Double? = null

  /**
   * Declared lateinit, so reading it before it is assigned throws
   * UninitializedPropertyAccessException; any code that builds a profile must set it.
   */
  lateinit var accountID: String

  var category: Int? = null

  var accountType: Int? = null

  var visibility: Int? = null

  var nickname: String? = null
  var firstName: String? = null
  var lastName: String? = null
  var username: String? = null
  var avatar: String? = null

  /**
   * This can be [AccountStatus.ACTIVE], [AccountStatus.DELETED] or [AccountStatus.INACTIVE]
   */
  var status: String? = null

  var personalNote: String? = null
  var timezone: String? = null
  var presence: Presence? = null
  var phones: Array<PhoneInfo>? = null
  var emails: Array<EmailInfo>? = null
  var languages: Array<String>? = null

  var birthday: Double? = null

  /**
   * Combines first and last name with String.displayName; when that gives an empty string, it
   * falls back to the first phone's number, or to username when phones is null or empty. The
   * result can be null only if that fallback reaches a null username. For example, an empty
   * combined name with one phone numbered 12345 gives 12345.
   */
  val displayName: String?
    get() = String.displayName(firstName, lastName).ifEmpty {
      phones?.firstOrNull()?.number ?: username
    }

  @Serializable
  class PhoneInfo(
    var number: String,
    var type: String? = null,
  ) : NetworkObject()

  @Serializable
  class EmailInfo(
    var email: String,
    var type: String? = null,
  ) : NetworkObject()

  /**
   * Presence.state is a plain String, not this enum type.
   */
  enum class OnlineState {
    ON,
    OFF,
    DND,
    INV,
    IDL
  }

  @Serializable
  class Presence(
    var state: String? = null,
    var status: String? = null,
    var emoji: String? = null,
    var activity: String? = null,
    var lastChange: Double? = null,
  ) : NetworkObject()

  object AccountType {
    const val SYSTEM = 0
    const val REGULAR = 1
    const val TEMPORARY = 2
    const val BOT = 3
  }

  object AccountVisibility {
    const val PRIVATE = 0
    const val ENTITY = 1
    const val PUBLIC = 2
  }

  object AccountCategory {
    const val NONE = 0
    const val VERIFIED = 1
    const val CELEBRITY = 2
    const val NONPROFIT = 3
    const val COMPANY = 4
    const val GOVERNMENT = 5
  }

  object AccountStatus {
    const val ACTIVE = "ACTIVE"
    const val INACTIVE = "INACTIVE"
    const val DELETED = "DELETED"
  }

  object IdentifierType {
    const val EMAIL = "EMAIL"
    const val PHONE = "PHONE"
    const val USERNAME = "USERNAME"
    const val AUTODETECT = "AUTODETECT"
  }

  object PhoneType {
    const val MAIN = "MAIN"
    const val SECONDARY = "SECONDARY"
    const val NGN = "NGN"
  }

  object EmailType {
    const val MAIN = "MAIN"
    const val HOME = "HOME"
    const val WORK = "WORK"
    const val OTHER = "OTHER"
  }
}
