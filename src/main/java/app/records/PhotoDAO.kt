/*
 * A Gson record of an ImageInfo with nullable url, width and height. createData throws unless
 * isValid holds, meaning all three are present. fromPhoto copies all three fields.
 */
package app.records

import com.google.gson.annotations.SerializedName
import result.ImageInfo

internal data class PhotoDAO(
    @SerializedName("url") private val url: String? = null,
    @SerializedName("width") private val width: Int? = null,
    @SerializedName("height") private val height: Int? = null
) : DataRecord<ImageInfo> {

    override fun createData() = ImageInfo(url = url!!, width = width!!, height = height!!)

    override fun isValid() = url != null && width != null && height != null

    companion object {
        fun fromPhoto(photo: ImageInfo) = PhotoDAO(url = photo.url, width = photo.width, height = photo.height)
    }
}
