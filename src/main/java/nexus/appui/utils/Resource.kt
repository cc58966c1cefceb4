package nexus.appui.utils

/**
 * State of a loading call for LiveData observers: status with the data and an error message. The
 * nested Loading, Nexus (success) and Error classes are the same states built by constructor.
 */
open class Resource<out T>(val status: Status, val data: T?, val message: String?) {

    enum class Status {
        SUCCESS,
        ERROR,
        LOADING
    }

    class Loading<out T>(data: T? = null) : Resource<T>(Status.LOADING, data, null)

    class Nexus<out T>(data: T?) : Resource<T>(Status.SUCCESS, data, null)

    class Error<out T>(val exception: Throwable, data: T? = null) :
        Resource<T>(Status.ERROR, data, exception.message ?: exception.toString())

    companion object {
        @JvmStatic
        fun <T> success(data: T?): Resource<T> = Resource(Status.SUCCESS, data, null)

        @JvmStatic
        fun <T> error(message: String?, data: T?): Resource<T> = Resource(Status.ERROR, data, message)

        @JvmStatic
        fun <T> loading(data: T?): Resource<T> = Resource(Status.LOADING, data, null)
    }
}
