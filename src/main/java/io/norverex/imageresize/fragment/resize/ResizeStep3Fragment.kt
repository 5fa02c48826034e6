/*
 * Scales each selected image on a background thread, either to a fixed size, to a percent of its
 * own size, or to one given side with the aspect ratio kept, and saves every result as a JPEG.
 * width, height, percentInt and allImages must be set before onCreateView, because that method
 * starts the work. startResize counts every image it cannot use in failed and calls the callback
 * once the loop ends. The callback posts a summary of successes and skips to the view, then
 * reveals the continue button.
 */
package io.norverex.imageresize.fragment.resize

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.crashlytics.android.Crashlytics

import io.norverex.imageresize.R
import io.norverex.imageresize.Utils
import io.norverex.imageresize.fragment.MediaFile

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executors

import kotlin.math.roundToInt

class ResizeStep3Fragment : Fragment() {
    /**
     * When width and height are both 0, percentInt is used; when only one is non-positive, it is
     * derived from the other.
     */
    var width: Int = 0
    var height: Int = 0
    /**
     * Only read when width and height are both 0; the default of 50 halves each side.
     */
    var percentInt: Int = 50
    var allImages: List<MediaFile>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_resize_step3, container, false)
        view?.let {
            view.findViewById<LinearLayout>(R.id.processingontainer)?.visibility = View.VISIBLE
        }

        // The work starts while the view is still being created, and results reach the UI only
        // through this callback.
        startResize(object : ResizeStep3FragmentCallback {
            override fun onComplete() {
                view?.let {
                    // onComplete runs on the executor thread, so the UI update is posted to the
                    // view's thread.
                    it.post {
                        // Successes are the total minus failed, for example 10 images with 3
                        // failed give 7; the value is null if allImages is null.
                        val count = allImages?.size?.minus(failed)
                        view.findViewById<TextView>(R.id.resultInfo)?.text =
                                "Finished!\n $count files process successfully \n $failed files skipped"
                        view.findViewById<LinearLayout>(R.id.loadingContainer)?.visibility = View.GONE
                        view.findViewById<Button>(R.id.continueBtnStep3)?.visibility = View.VISIBLE
                    }
                }
            }

        })

        view?.let {
            it.findViewById<Button>(R.id.continueBtnStep3)?.setOnClickListener {
                activity?.apply {
                    setResult(666)
                }
                activity?.finish()
            }
        }

        return view
    }

    /**
     * Counts the images that could not be decoded, scaled or written.
     */
    var failed : Int = 0

    fun startResize(callback: ResizeStep3FragmentCallback?) {
        // Each call creates its own single thread, so images are processed one at a time. The
        // application context lets the results be scanned after the user has left the screen.
        val appContext = requireContext().applicationContext
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            allImages?.apply {
                for (mediaFile in this) {
                    // decodeFile returns null for a file it cannot decode; that image is counted
                    // as failed and skipped.
                    var bitmap = BitmapFactory.decodeFile(mediaFile.file?.path)
                    if (bitmap == null) failed++
                    bitmap?.let {
                        var outWidth = width
                        var outHeight = height
                        Crashlytics.log("Original bitmap (h/w) = " + bitmap.height + "/" + bitmap.width)
                        // Example: a 4000x3000 bitmap at 50 percent gives 2000x1500. When both
                        // sizes are positive, they are used unchanged, even if that changes the
                        // aspect ratio.
                        if (outWidth == 0 && outHeight == 0) {
                            // resize by percent
                            Crashlytics.log("Percent input = $percentInt%")
                            outWidth = (bitmap.width * (percentInt / 100f)).roundToInt()
                            outHeight = (bitmap.height * (percentInt / 100f)).roundToInt()
                        } else if (outWidth <= 0 || outHeight <= 0) {
                            // keep the aspect ratio for the missing dimension
                            Crashlytics.log("Input sizes (h/w) = $outHeight/$outWidth")
                            if (outWidth <= 0) {
                                // Example: height 600 with width 0 on a 4000x3000 bitmap gives 600
                                // * 1.333, which rounds to 800.
                                outWidth = (outHeight * (bitmap.width.toFloat() / bitmap.height)).roundToInt()
                            } else {
                                // Example: width 800 on a 4000x3000 bitmap gives 800 * 0.75, which
                                // is 600.
                                outHeight = (outWidth * (bitmap.height.toFloat() / bitmap.width)).roundToInt()
                            }
                        }
                        try {
                            Crashlytics.log("Sizes after calculate sizes (h/w) = $outHeight/$outWidth")

                            // The last argument turns on filtering while scaling.
                            val scaledBitmap = Bitmap.createScaledBitmap(bitmap, outWidth, outHeight, true)

                            val targetFile = Utils.getFileWithouSaving(Utils.generateFileName("resize", ".jpg"))
                            // A failed write counts as a failure, and return@let skips the scan
                            // and moves on to the next image.
                            if (!saveToInternalStorage(scaledBitmap, targetFile)) {
                                failed++
                                return@let
                            }

                            MediaScannerConnection.scanFile(
                                appContext, arrayOf(targetFile.path), arrayOf<String>(
                                    "image/jpeg",
                                    "image/png"
                                ), null
                            )
                        } catch (e: OutOfMemoryError) {
                            e.printStackTrace()
                            failed++
                        }
                    }
                }
            }
            // This is called exactly once, after every image has been tried, even when allImages
            // is null.
            callback?.onComplete()
        }
        // shutdown lets the task already queued run to its end, then lets the thread stop.
        executor.shutdown()
    }

    // save bitmap to the storage
    fun saveToInternalStorage(
        bitmapImage: Bitmap,
        targetFile: File
    ): Boolean {
        // Writes JPEG at quality 90 and tells whether it was written; errors are printed.
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(targetFile)
            // Use the compress method on the BitMap object to write image to the OutputStream
            return bitmapImage.compress(Bitmap.CompressFormat.JPEG, 90, fos)

        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception, such as failing to open the target file, is reported as false.
            return false
        } finally {
            try {
                // Cleanup
                if (fos != null) {
                    // The finally block runs after the return above, so the stream is closed
                    // whether compress succeeded or not.
                    fos.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }
}
