package io.parking.core.data

/**
 * A value loaded from the network or the disk, with its [status] and, when it failed, an [error].
 */
class Resource<out T>(
    val status: Status,
    val data: T? = null,
    val message: String? = null,
    val error: Error? = null
) {
    /**
     * Why a load failed: the HTTP status code, or 500 for a failure without one.
     */
    class Error(val errorCode: Int) {
        val code: Int get() = errorCode

        override fun toString() = "Error(errorCode=$errorCode)"
    }

    override fun toString() = "Resource(status=$status, data=$data, message=$message, error=$error)"

    companion object {
        fun <T> success(data: T?): Resource<T> = Resource(Status.SUCCESS, data)

        fun <T> error(msg: String?, data: T?, error: Error? = null): Resource<T> = Resource(Status.ERROR, data, msg, error)

        fun <T> loading(data: T?): Resource<T> = Resource(Status.LOADING, data)
    }
}
