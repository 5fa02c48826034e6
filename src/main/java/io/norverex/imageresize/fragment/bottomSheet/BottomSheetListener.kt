/*
 * Callback through which the preset bottom sheet reports the row the user tapped.
 */
package io.norverex.imageresize.fragment.bottomSheet

interface BottomSheetListener {
  fun onPresetClicked(position: Int)
}
