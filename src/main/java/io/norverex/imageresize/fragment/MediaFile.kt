package io.norverex.imageresize.fragment

import android.net.Uri
import java.io.File

/**
 * An image to process: the file the steps read, the uri it was picked from, and its size in bytes.
 */
class MediaFile {
    var file: File? = null
    var uri: Uri? = null
    var size: Double = 0.0
}
