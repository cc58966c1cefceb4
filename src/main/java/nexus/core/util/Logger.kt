/*
 * Writes log messages to the platform log, can append them to rotating text files, and can report
 * them to a server. Every log overload ends in log(tag, message, ...), which splits long text into
 * 4000-character chunks and hands each chunk to print, and print appends to file when logToFile is
 * set. When send and tracingEnabled are both true, reportToServer posts the message with device
 * details on an IO coroutine, or writes it to file when offline. The companion object forwards
 * static calls to one shared instance, so its flags apply to every caller.
 */
package nexus.core.util

import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nexus.core.NCPCore
import nexus.core.controllers.FileController
import nexus.core.controllers.file
import nexus.core.controllers.system
import nexus.core.methods.EndpointError
import nexus.core.methods.system.PostEndpointErrors

class Logger {


    enum class LogType {
        Info,
        Error,
        Warning,
        Debug
    }

    /**
     * Must be true for any send request to reach the server; it is off by default.
     */
    var tracingEnabled = false

    var logToConsole = false

    /**
     * When true, every printed chunk is also appended to the files in the .logs directory.
     */
    var logToFile = false

    /**
     * 16 MiB, that is 16,777,216 bytes; a file at or above this size counts as full.
     */
    internal var maxFileSize =  16*1024*1024
    /**
     * Number of rotating files, named name plus 1 up to this count plus .txt, e.g. logfile1.txt to
     * logfile4.txt.
     */
    internal var maxFileCount = 4
    internal var name = "logfile"

    internal var allLogVerbose = ""


    fun log(tag:String, message: String, method:String? = null, send:Boolean = false, type:LogType = LogType.Debug)
    {
        // Reporting happens once for the whole message, before it is split.
        if(send && tracingEnabled)
        {
            reportToServer(tag, message, method)
        }

        // A 9000-character message prints 4000 characters here, then the recursive call handles
        // the rest as 4000 and 1000. That call uses default arguments, so later chunks are printed
        // as Debug and are not sent.
        if(message.length > 4000) {
            print(type, tag, message.substring(0, 4000))
            log(tag, message.substring(4000))
        } else {
            print(type, tag, message)
        }

    }

    private fun print(type: LogType, tag:String,  message: String)
    {
        // The file write runs in its own coroutine, so print returns before the file is written.
        if (logToFile) saveLog(tag, message)

        when(type)
        {
            LogType.Info -> Log.i(tag, message)
            LogType.Error -> Log.e(tag, message)
            LogType.Warning -> Log.w(tag, message)
            LogType.Debug -> Log.d(tag, message)
        }

    }

    fun log(tag:String, error: Error, send: Boolean = false) {
        // The error is logged twice: first its toString directly, then its message through log,
        // which may also send it.
        print(LogType.Debug, tag, error.toString())
        log(tag, error.message ?: error.toString(), send = send)
    }

    fun log(error: EndpointError) {

        log("Logger", (error.message ?: error.toString()), send = true)
    }

    fun log(tag:String, exception: Exception, send: Boolean = false) {
        log(tag, exception.message ?: exception.toString(), send = send)
    }

    fun log(tag:String, exception: Throwable, send: Boolean = false) {
        log(tag, exception.message ?: exception.toString(), send = send)
    }

    private fun reportToServer(tag:String, log: String, method:String?) {
        // When offline, the message is kept in the log file instead, even if logToFile is false.
        if (NCPCore.getInstance().network.isConnected()) {

            CoroutineScope(Dispatchers.IO).launch {

                val brand = Build.BRAND?.uppercase(Locale.ROOT);
                val model = Build.MODEL;
                // Gives the upper-cased brand, the model, then ", Android" and the release string.
                val os = String.format("%s %s, Android %s", brand, model, Build.VERSION.RELEASE);


                NCPCore.getInstance().system.postEndpointErrors(
                    PostEndpointErrors.Params(log, method, null, null, os, tag,
                                              PostEndpointErrors.ErrorLevel.error)
                )
            }
        }
        else
        {
            saveLog(tag, log)
        }
    }

    private fun saveLog(tag:String, log:String)
    {
        CoroutineScope(Dispatchers.IO).launch {
            try
            {
                var dir: File? = null

                val rootDir: File = NCPCore.getInstance().file.getDir(FileController.FileType.DOCUMENTS)
                rootDir.mkdirs()

                if (rootDir.isDirectory) {
                    try {
                        dir = File(rootDir,".logs")
                        dir.mkdir()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                //  получаем самый новый файл из директории
                var actual: File? = null

                // Picks the first file in order that is missing (it is then created empty) or
                // below maxFileSize; if all files exist and are full, actual stays null.
                for (i in 1..maxFileCount) {
                    val f = File(dir, "$name$i.txt")
                    if (!f.exists()) {
                        f.createNewFile()
                        actual = f
                        break
                    } else {
                        if (f.length() < maxFileSize) {
                            actual = f
                            break
                        } else if (i == maxFileCount) {
                            break
                        }
                    }
                }

                //  Если не получилось найти файл, перезаписываем тот, что старее всех
                if (actual == null) {
                    // With maxFileCount 4 and all files full, logfile1 is deleted, logfile4 is
                    // renamed to logfile1, and a new empty logfile4 is created. Files 2 and 3 stay
                    // full, so later writes keep going to logfile4 until it fills again.
                    val delete = File(dir, "$name" + "1.txt")
                    if (delete.exists()) {
                        delete.delete()
                    }
                    val rename = File(dir, "$name" + maxFileCount + ".txt")
                    if (rename.exists()) {
                        rename.renameTo(File(dir, "$name" + "1.txt"))
                    }
                    actual = File(dir, "$name" + maxFileCount + ".txt")
                    actual.createNewFile()
                }

                //  проверка возможности запсис в файл
                if (actual.canWrite()) {
                    //  получаем обработчик для работы с файлом
                    val fw = FileWriter(actual, true)
                    //  пишем в файл логи
                    fw.write("$tag#\n")
                    // Each entry is the tag followed by '#' and a newline, then the message, then
                    // a '***' marker and a newline.
                    fw.write(" $log ".trimIndent())
                    fw.write("***\n")
                    fw.close()
                }
            }
            catch (e:IOException)
            {
                // File write failures go only to the platform log, so they never loop back into
                // saveLog.
                Log.e("Logger", "saveLog: ", e)
            }

        }


    }


    /**
     * Static forwarders to the single instance. The Exception, Throwable and method forms default
     * send to true, unlike the instance methods, where it defaults to false.
     */
    companion object {
        @JvmStatic
        fun log(tag:String, message: String, send:Boolean = false, type:LogType = LogType.Debug) = getInstance().log(tag, message, send = send, type = type)
        fun log(tag:String, error: Error, send: Boolean = false) = getInstance().log(tag, error, send)
        fun log(error: EndpointError) = getInstance().log(error)
        fun log(tag:String, error: Exception, send: Boolean = true) = getInstance().log(tag, error, send)
        fun log(tag:String, error: Throwable, send: Boolean = true) = getInstance().log(tag, error, send)
        @JvmStatic
        fun log(tag:String, message: String, method:String, send: Boolean = true) = getInstance().log(tag, message, method, send)
        /** Logs a caught exception; with tracing on it is also sent to the server. */
        @JvmStatic
        fun recordException(error: Throwable) = getInstance().log("Logger", error, true)

        @JvmStatic
        fun getInstance(): Logger
        {
            return instance
        }

        /**
         * Created once when the companion is initialized; getInstance always returns this same
         * object.
         */
        @JvmStatic
        private val instance = Logger()

    }
}
