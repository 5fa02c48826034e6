package io.norverex.imageresize.fragment

/**
 * Receives the picked images when the continue button is clicked; the list is never empty.
 */
interface SelectImagesFragmentListener {

    fun onImagesSelected(images: MutableList<MediaFile>)
}
