/*
 * Runs the compress flow as three fragment steps, each callback showing the next one: the picked
 * images reach onImagesSelected, which shows the quality step, and onQualitySelected passes them
 * to the last step together with the chosen quality.
 */
package io.norverex.imageresize

import androidx.fragment.app.Fragment

import io.norverex.imageresize.fragment.MediaFile
import io.norverex.imageresize.fragment.SelectImagesFragment
import io.norverex.imageresize.fragment.SelectImagesFragmentListener
import io.norverex.imageresize.fragment.compress.CompressStep2Fragment
import io.norverex.imageresize.fragment.compress.CompressStep2FragmentListener
import io.norverex.imageresize.fragment.compress.CompressStep3Fragment

/**
 * Pick images -> quality -> compression into Pictures/PhotoResizer.
 */
open class CompressActivity : StepActivity(), SelectImagesFragmentListener, CompressStep2FragmentListener {

    /**
     * Kept between the two callbacks. GalleryOptimActivity reuses this class and also fills this
     * field through onImagesSelected.
     */
    var allImages: MutableList<MediaFile> = mutableListOf()

    override fun firstStep(): Fragment = SelectImagesFragment().also { it.listener = this }

    override fun onImagesSelected(images: MutableList<MediaFile>) {
        allImages = images
        showStep(CompressStep2Fragment().also { it.listener = this })
    }

    override fun onQualitySelected(quality: Int) {
        showStep(CompressStep3Fragment().also {
            it.allImages = allImages
            it.quality = quality
        })
    }
}
