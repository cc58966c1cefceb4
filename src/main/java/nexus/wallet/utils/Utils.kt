package nexus.wallet.utils

import nexus.appui.AppUIController
import nexus.appui.Theme
import nexus.core.NCPCore

class Utils {

    companion object {
        const val WALLET_PREF = "walletandroid"

        fun dp(value: Float): Int {
            return Theme.dp(value)
        }

        fun generateIntentUrl(intentId: String, accountId: String): String {
            var baseUrl = NCPCore.instance.currentAccount?.config?.baseUrl ?: ""
            // Drops one trailing slash so the path does not start with "//".
            if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length - 1)
            val returnUrl = baseUrl.replace("https", WALLET_PREF) + "/wallet/" + accountId + "/" + intentId
            return baseUrl + "/wallet/" + accountId + "/" + intentId +
                    "?locale=" + getLocale() +
                    "&theme=" + (if (Theme.isDark()) "night" else "stripe") +
                    "&returnUrl=" + returnUrl
        }

        fun getLocale(): String {
            return AppUIController.delegate?.getLocale() ?: "en"
        }
    }
}
