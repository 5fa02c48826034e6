/*
 * Receives the files picked when the step-one continue button is pressed.
 */
package io.norverex.imageresize.fragment.optim

import io.norverex.imageresize.fragment.MediaFile

interface GalleryOptimStep1FragmentListener {

    fun onFilesSelected(files: MutableList<MediaFile>)
}
