/*
 * Keeps localized UI strings for each language and returns them by key for the current language.
 * loadStrings starts an IO coroutine that parses each seeded language's raw XML resource and fills
 * that language's map. getString reads the same maps under the same lock. Until loading finishes,
 * or when a language or key is absent, getString returns an empty string.
 */
package nexus.chat.extentions

import javax.xml.parsers.DocumentBuilderFactory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import nexus.chat.R
import nexus.core.NCPCore
import nexus.core.util.Logger

import org.w3c.dom.Element
import org.w3c.dom.Node

object Strings {
    /**
     * Outer key is the language code; the inner map takes each string element's name attribute to
     * its text.
     */
    private val strings = HashMap<String, HashMap<String, String>>()
    /**
     * loadStrings loads only the languages seeded here, because it iterates these keys, so a new
     * language needs an entry here and a branch in the resource switch.
     */
    init {
        strings["ru"] = HashMap()
        strings["en"] = HashMap()
        strings["tg"] = HashMap()
        strings["uz"] = HashMap()
    }

    fun loadStrings() {
        // Returns at once; callers cannot await completion.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The app's resources; the languages are this module's raw resources, e.g. R.raw.en for "en".
                val resources = NCPCore.instance.appContext.resources
                resources.let { res ->
                    strings.keys.forEach { language ->
                        val documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        // Any seeded language other than ru, tg or uz falls through to the English
                        // resource.
                        val document = documentBuilder.parse(res.openRawResource(
                            when(language) {
                                "ru" -> R.raw.ru
                                "tg" -> R.raw.tg
                                "uz" -> R.raw.uz
                                else -> R.raw.en
                            }
                        ))

                        document.documentElement.normalize()
                        document.getElementsByTagName("string").let { it ->
                            for (i in 0 until it.length) {
                                val node = it.item(i)
                                // Only element nodes are stored; a repeated name overwrites the
                                // earlier text.
                                if (node.nodeType == Node.ELEMENT_NODE) {
                                    val element = node as Element
                                    synchronized(strings) {
                                        strings[language]?.put(element.getAttribute("name"), element.textContent)
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // The single try covers the whole loop, so a failure in one language also skips
                // the languages after it.
                Logger.log("Strings", e.toString())
            }
        }
    }

    fun getString(key: String): String {
        // If currentLanguage is not a seeded key, the lookup yields null and the result is an
        // empty string.
        return synchronized(strings) { strings[NCPCore.currentLanguage]?.get(key) } ?: ""
    }
}
