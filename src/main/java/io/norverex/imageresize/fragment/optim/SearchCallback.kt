/*
 * Carries a file search's result list back from the thread that ran it.
 */
package io.norverex.imageresize.fragment.optim

import io.norverex.imageresize.fragment.MediaFile

interface SearchCallback {

    fun onSearch(files: MutableList<MediaFile>)
}
