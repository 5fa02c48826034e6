/*
 * Receives the chosen resize setting, either as exact width and height or as a percentage.
 */
package io.norverex.imageresize.fragment.resize

interface ResizeStep2FragmentListener {
    fun onImageResizeSettingSelected(width: Int, height: Int)
    fun onImageResizeSettingSelected(percent: Int)
}
