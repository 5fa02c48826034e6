/*
 * Runs the resize flow. The picked images are kept in allImages, the settings step then calls one
 * of the two onImageResizeSettingSelected overloads, and the last step receives the images with
 * either a width and height or a percent.
 */
package io.norverex.imageresize

import androidx.fragment.app.Fragment

import io.norverex.imageresize.fragment.MediaFile
import io.norverex.imageresize.fragment.SelectImagesFragment
import io.norverex.imageresize.fragment.SelectImagesFragmentListener
import io.norverex.imageresize.fragment.resize.ResizeStep2Fragment
import io.norverex.imageresize.fragment.resize.ResizeStep2FragmentListener
import io.norverex.imageresize.fragment.resize.ResizeStep3Fragment

/**
 * Pick images -> percent or size -> resized JPEGs in Pictures/PhotoResizer.
 */
class ResizeActivity : StepActivity(), SelectImagesFragmentListener, ResizeStep2FragmentListener {

    var allImages: MutableList<MediaFile> = mutableListOf()

    override fun firstStep(): Fragment = SelectImagesFragment().also { it.listener = this }

    override fun onImagesSelected(images: MutableList<MediaFile>) {
        allImages = images
        showStep(ResizeStep2Fragment().also { it.listener = this })
    }

    /**
     * Either value may be 0, which stands for an empty field. The last step then keeps the aspect
     * ratio for that side.
     */
    override fun onImageResizeSettingSelected(width: Int, height: Int) {
        showStep(ResizeStep3Fragment().also {
            it.allImages = allImages
            it.width = width
            it.height = height
        })
    }

    /**
     * Only percentInt is set here; width and height are not passed in this mode.
     */
    override fun onImageResizeSettingSelected(percent: Int) {
        showStep(ResizeStep3Fragment().also {
            it.allImages = allImages
            it.percentInt = percent
        })
    }
}
