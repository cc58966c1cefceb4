package nexus.chat.extentions

import javax.xml.parsers.DocumentBuilderFactory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import nexus.core.NCPCore
import nexus.core.util.Logger

import org.w3c.dom.Element
import org.w3c.dom.Node

object Strings {
    /**
     * Only these four language maps are ever filled, because loadStrings walks these keys. Any
     * other current language makes getString return "".
     */
    private val strings = HashMap<String, HashMap<String, String>>()
    init {
        strings["ru"] = HashMap()
        strings["en"] = HashMap()
        strings["tg"] = HashMap()
        strings["uz"] = HashMap()
    }

    fun loadStrings() {
        // Loading runs on the IO dispatcher and returns at once. Until it finishes, getString
        // returns "" for every key.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val classLoader = javaClass.classLoader
                classLoader?.let { loader ->
                    strings.keys.forEach { language ->
                        val documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        // Both when branches add nothing, so the path is res/raw/<language>.xml,
                        // e.g. res/raw/en.xml.
                        val document = documentBuilder.parse(loader.getResourceAsStream("res/raw/${
                            when(language) {
                                "en" -> ""
                                else -> ""
                            }
                        }${language}.xml"))

                        document.documentElement.normalize()
                        document.getElementsByTagName("string").let { it ->
                            for (i in 0 until it.length) {
                                val node = it.item(i)
                                if (node.nodeType == Node.ELEMENT_NODE) {
                                    val element = node as Element
                                    strings[language]?.put(element.getAttribute("name"), element.textContent)
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.log("Strings", e.toString())
            }
        }
    }

    fun getString(key: String): String {
        // A missing language or key gives "", never null.
        return strings[NCPCore.currentLanguage]?.get(key) ?: ""
    }
}
