/*
 * Runs the PNG to JPG flow in two steps. The picked images go straight into PngToJpgStep2Fragment,
 * which is shown at once, so unlike the compress and resize flows this activity stores nothing.
 */
package io.norverex.imageresize

import androidx.fragment.app.Fragment

import io.norverex.imageresize.fragment.MediaFile
import io.norverex.imageresize.fragment.SelectImagesFragment
import io.norverex.imageresize.fragment.SelectImagesFragmentListener
import io.norverex.imageresize.fragment.pngtojpg.PngToJpgStep2Fragment

/**
 * Pick images -> conversion to JPEG into Pictures/PhotoResizer.
 */
class PngToJpgActivity : StepActivity(), SelectImagesFragmentListener {

    override fun firstStep(): Fragment = SelectImagesFragment().also { it.listener = this }

    override fun onImagesSelected(images: MutableList<MediaFile>) {
        showStep(PngToJpgStep2Fragment().also { it.allImages = images })
    }
}
