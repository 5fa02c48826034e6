/*
 * Callback carrying the quality percentage chosen in the second compression step.
 */
package io.norverex.imageresize.fragment.compress

interface CompressStep2FragmentListener {
  fun onQualitySelected(quality: Int)
}
