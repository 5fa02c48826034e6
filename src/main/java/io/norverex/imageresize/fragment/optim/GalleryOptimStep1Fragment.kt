/*
 * Lets the user set a minimum file size with a seek bar and lists the media-store images larger
 * than it. Each seek bar step is worth sizeMultiplier kb, and the same progress-to-bytes
 * conversion feeds the background searches, the count label and the final list. onCreateView
 * checks storage permission, wires the views and starts a search through searchFiles, which runs
 * findFiles on a worker thread and reports through SearchCallback so the label is updated on the
 * UI thread. Ending a slider drag repeats the search, and the continue button calls findFiles once
 * more and hands the result to the listener.
 */
package io.norverex.imageresize.fragment.optim

import android.Manifest
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import io.norverex.imageresize.R
import io.norverex.imageresize.Utils
import io.norverex.imageresize.fragment.MediaFile

import java.io.File
import java.util.concurrent.Executors

class GalleryOptimStep1Fragment : Fragment(), SearchCallback {

    /**
     * Set in onCreateView; until then every threshold falls back to progress 100, which is 3000
     * kb.
     */
    var seekBar: SeekBar? = null
    var qualityTextView: TextView? = null

    /**
     * Set by the host; while it is null the continue button does nothing.
     */
    var listener: GalleryOptimStep1FragmentListener? = null

    private val REQUEST_PERMISSIONS = 100
    /**
     * Kilobytes per seek bar step: progress 75 gives 2250 kb, or 2,304,000 bytes once multiplied
     * by 1024.
     */
    val sizeMultiplier: Int = 30



    /**
     * Runs on the search executor's thread, so the label update is posted to the UI thread, where it
     * runs after onCreateView even when the search ends first. If the fragment is already detached,
     * nothing is shown.
     */
    override fun onSearch(files: MutableList<MediaFile>) {
        activity?.runOnUiThread {
            setCurrProgressLabel(seekBar, files.size)

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {



        val view: View? = inflater.inflate(R.layout.fragment_gallery_optim_step1, container, false)

        val currentActivity = activity
        if (currentActivity != null) {
            // The request is made only when neither storage permission is granted; if either one
            // is, the search starts straight away.
            if (ContextCompat.checkSelfPermission(currentActivity.applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(currentActivity.applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            ) {
                // Requests when no rationale is due for at least one of the two permissions;
                // otherwise no request is made here.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(currentActivity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                    !ActivityCompat.shouldShowRequestPermissionRationale(currentActivity,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                ) {
                    ActivityCompat.requestPermissions(
                        currentActivity,
                        arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE),
                        REQUEST_PERMISSIONS)
                }
            } else {
                searchFiles(this)
            }
        } else {
            searchFiles(this)
        }

        seekBar = view?.findViewById(R.id.seekBar)
        qualityTextView = view?.findViewById(R.id.quality)

        searchFiles(this)

        // Steps 0 to 151 cover thresholds of 0 to 4530 kb, starting at 2250 kb.
        seekBar?.max = 151
        seekBar?.progress = 75

        seekBar?.setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    // The search reruns only when a drag ends, not on every progress change, so
                    // each drag costs one background query.
                    searchFiles(object : SearchCallback {

                        override fun onSearch(files: MutableList<MediaFile>) {
                            view?.post {
                                setCurrProgressLabel(seekBar, files.size)
                            }
                        }
                    })
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {

                }

                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

                }
            })


        view?.findViewById<Button>(R.id.continueBtnStep2)?.let {
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {

                    listener?.let {
                        // findFiles runs here on the UI thread at click time, so the list matches
                        // the current slider position even if a background search has not
                        // finished.
                        it.onFilesSelected(
                            findFiles(
                            (seekBar?.progress ?: 100).times(sizeMultiplier).times(1024L))
                        )
                    }
                }

            })

        }
        return view
    }

    /**
     * Each call gets its own single-thread executor; shutdown lets the one queued task finish and
     * then ends the thread. Searches from separate calls can overlap, and their callbacks may
     * arrive in any order.
     */
    internal fun searchFiles(callback: SearchCallback) {
        val executor = Executors.newSingleThreadExecutor()

        executor.execute {
            // The progress is read on the worker thread when the task runs, not when searchFiles
            // is called.
            val list = findFiles(
                (seekBar?.progress ?: 100).times(sizeMultiplier).times(1024L))
            callback.onSearch(list)
        }
        executor.shutdown()
    }

    internal fun setCurrProgressLabel(seekBar: SeekBar?, elementsCount: Int) {
        // The same threshold as the search, in kb as getSizeLabel takes it, or the label will
        // disagree with the list.
        val sizeLabel = Utils.getSizeLabel((seekBar?.progress ?: 100).times(sizeMultiplier).toDouble())
        qualityTextView?.text = "$sizeLabel ($elementsCount images)"
    }

    /**
     * Returns the non-directory image files strictly larger than size bytes, grouped by bucket in
     * order of each bucket's newest image, and newest first within a bucket. Example: with size
     * 2,304,000, a file of exactly 2,304,000 bytes is left out.
     */
    fun findFiles(size: Long): MutableList<MediaFile> {
        val list = mutableListOf<MediaFile>()

        val images = ArrayList<Images>()

        val projection = arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

        // The media store refuses the query until the storage permission is granted.
        if (context?.let { ContextCompat.checkSelfPermission(it, Manifest.permission.READ_EXTERNAL_STORAGE) } != PackageManager.PERMISSION_GRANTED) {
            return list
        }

        val cursor: Cursor? =
            context?.applicationContext?.contentResolver?.query(uri, projection, null,
                null, MediaStore.Images.Media.DATE_TAKEN + " DESC")

        if (cursor == null) {
            // No cursor, for example once the fragment is detached: no images.
            return list
        } else {
            // Both indexes are looked up once before the loop; getColumnIndexOrThrow throws if a
            // column is absent.
            val column_index_data: Int = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            val column_index_folder_name: Int = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            while (cursor.moveToNext()) {
                val absolutePathOfImage = cursor.getString(column_index_data)
                var bucketListed: Boolean = false
                var bucketIndex: Int = 0
                // Linear scan over the buckets found so far. A row with no bucket name is looked
                // up as the text "null", while groups built from such rows keep a null dir that
                // never equals it, so each of those rows starts a group of its own.
                for (i in 0 until images.size) {
                    if (images[i].dir.equals(cursor.getString(column_index_folder_name) ?: "null")) {
                        bucketListed = true
                        bucketIndex = i
                        break
                    }
                }

                if (bucketListed) {
                    // The bucket's paths are copied into a new list with the new path at the end
                    // and swapped back in, so order within a bucket follows the cursor.
                    val imagesPathDir = ArrayList<String>()
                    if (images.size > bucketIndex)
                        images[bucketIndex].imagesPaths?.let { imagesPathDir.addAll(it) }
                    imagesPathDir.add(absolutePathOfImage)
                    if (images.size > bucketIndex)
                        images[bucketIndex].imagesPaths = imagesPathDir
                } else {
                    val img = ArrayList<String>()
                    img.add(absolutePathOfImage)
                    val image: Images = Images()
                    image.dir = cursor.getString(column_index_folder_name)
                    image.imagesPaths = img
                    images.add(image)
                }
            }


            for (i in 0 until images.size) {
                images[i].imagesPaths?.let {
                    for (j in 0 until it.size) {
                        val path = File(it[j])
                        // Media store rows whose file no longer exists are skipped.
                        if (path.exists()) {
                            // The result is treated as bytes: it is compared with size and logged
                            // divided by 1024 as kb.
                            val tmpSize: Double = Utils.getFolderSize(path)
                            if (tmpSize > size) {
                                run {
                                    val mf = MediaFile()
                                    mf.size = tmpSize
                                    mf.file = path
                                    // Directories are left out even when their size passes the
                                    // threshold.
                                    if (mf.file?.isDirectory == false) {
                                        Log.e("FILE", it[j] + "size " + (tmpSize / 1024.0) + "kb")
                                        list.add(mf)

                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        cursor.close()
        // This drops entries with no path and the app's own results in a PhotoResizer folder.
        return list.filter { !(it.file?.absolutePath?.contains("/PhotoResizer/") ?: true) }.toMutableList()

    }

    /**
     * One group per bucket name seen in the query, holding that bucket's image paths newest first.
     */
    inner class Images {
        var dir: String? = null

        var imagesPaths: ArrayList<String>? = null
    }
}
