/*
 * Single-method callback that ResizeStep3Fragment calls when all images are processed.
 */
package io.norverex.imageresize.fragment.resize

interface ResizeStep3FragmentCallback {
    fun onComplete()
}
