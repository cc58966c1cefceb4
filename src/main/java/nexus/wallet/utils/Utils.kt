package nexus.wallet.utils

import android.net.Uri
import android.widget.ImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nexus.appui.AppUIController
import nexus.appui.Theme
import nexus.core.NCPCore
import nexus.core.util.Currency
import nexus.core.util.Logger
import nexus.core.util.formattedAmount
import nexus.wallet.getWalletKit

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

        /**
         * Tells whether url is where a page made by generateIntentUrl returns when the user is
         * done: the walletandroid scheme, or the returnUrl the page was given.
         */
        fun isReturnUrl(pageUrl: String?, url: Uri): Boolean =
            url.scheme == WALLET_PREF || (pageUrl != null && url.toString() == Uri.parse(pageUrl).getQueryParameter("returnUrl"))

        fun getLocale(): String {
            return AppUIController.delegate?.getLocale() ?: "en"
        }
    }
}

/**
 * Converts an amount in major units to minor units, the inverse of decimalValue: 12.34 with
 * minorUnit 2 gives 1234.
 */
fun Number.intValue(currency: Currency): Int = (toDouble() * 10.0.pow(currency.minorUnit)).roundToInt()

/**
 * Compares two amounts that went through floating point, where an exact == can miss.
 */
fun equalsDelta(a: Number, b: Number): Boolean = abs(a.toDouble() - b.toDouble()) < 0.001

/**
 * Formats a time in milliseconds with the date and the time of day, in the default locale.
 */
fun Long.toFullDate(): String = SimpleDateFormat("MMMM dd, yyyy HH:mm", Locale.getDefault()).format(Date(this))

/**
 * Loads the file with this id through the wallet controller and shows it in img on the main
 * thread; circle shows it cropped to a circle. completion gets the path of each loaded file.
 */
fun loadImage(fileId: String, img: ImageView, thumb: Boolean = true, circle: Boolean = false, completion: ((String) -> Unit)? = null) {
    CoroutineScope(Dispatchers.IO).launch {
        getWalletKit(NCPCore.getInstance()).controller.loadImage(fileId, thumb)
            .catch { Logger.log("Utils:loadImage", it.toString()) }
            .collect { file ->
                withContext(Dispatchers.Main) {
                    try {
                        if (circle)
                            img.setImageDrawable(RoundedBitmapDrawableFactory.create(img.resources, file.absolutePath).apply { isCircular = true })
                        else
                            img.setImageURI(Uri.parse(file.absolutePath))
                        completion?.invoke(file.absolutePath)
                    } catch (ex: Exception) {
                        Logger.log("Utils:loadImage", ex.toString())
                    }
                }
            }
    }
}
