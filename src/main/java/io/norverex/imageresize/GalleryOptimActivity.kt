package io.norverex.imageresize

import androidx.fragment.app.Fragment

import io.norverex.imageresize.fragment.MediaFile
import io.norverex.imageresize.fragment.optim.GalleryOptimStep1Fragment
import io.norverex.imageresize.fragment.optim.GalleryOptimStep1FragmentListener

/**
 * The compress flow on the gallery images above a chosen size instead of picked ones.
 */
class GalleryOptimActivity : CompressActivity(), GalleryOptimStep1FragmentListener {

    override fun firstStep(): Fragment = GalleryOptimStep1Fragment().also { it.listener = this }

    override fun onFilesSelected(files: MutableList<MediaFile>) {
        // As in the pick step, the compression cannot finish on an empty list.
        if (files.isNotEmpty()) {
            onImagesSelected(files)
        }
    }
}
