/*
 * Converts each image in allImages to a JPEG at the chosen quality and writes it to a PhotoResizer
 * folder under the public Pictures directory, showing the input total against the running output
 * total. allImages and quality must be set before the view is created, because onViewCreated
 * starts the work. Each file goes through Compressor on the io scheduler, and each output File
 * arrives on the main thread, where its size is added, the text is refreshed and the file is
 * passed to the media scanner. When the stream ends or fails, the loading panel hides and the
 * continue button appears; pressing it sets the result and finishes the activity.
 */
package io.norverex.imageresize.fragment.pngtojpg

import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import id.zelory.compressor.Compressor

import io.norverex.imageresize.R
import io.norverex.imageresize.Utils
import io.norverex.imageresize.fragment.MediaFile
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File

class PngToJpgStep2Fragment : Fragment() {
    /**
     * Both totals start at zero and only grow, so they assume startCompression runs once per
     * fragment instance.
     */
    var originalSizeKb = 0.0
    var resultSizeKb = 0.0
    /**
     * When this is null, startCompression does nothing, so no conversion starts and no totals
     * change.
     */
    var allImages: List<MediaFile>? = null
    /**
     * Passed as-is to Compressor.setQuality for every file.
     */
    var quality = 100
    /**
     * Holds the subscription so that onDestroyView can cancel it.
     */
    private var disposable: Disposable? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_compress_step3, container, false)
        view?.let {
            // The processing panel is shown as soon as the layout is inflated, before any file is
            // converted.
            view.findViewById<LinearLayout>(R.id.processingontainer)?.visibility = View.VISIBLE
        }

        view?.let {
            it.findViewById<Button>(R.id.continueBtnStep3)?.setOnClickListener {
                activity?.apply {
                    // Passes result code 666 back to the activity that started this one, just
                    // before it finishes.
                    setResult(666)
                }
                activity?.finish()
            }
        }
        return view
    }

    // Started once the fragment holds its view, which shows the sizes; stopped when the view goes.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        startCompression()
    }

    override fun onDestroyView() {
        // Once disposed, outputs that have not yet been delivered are neither added to
        // resultSizeKb nor scanned.
        disposable?.dispose()
        super.onDestroyView()
    }

    fun startCompression() {
        allImages?.let {
            for (mediaFile in it) {
                // Total size of the inputs in kb; resultSizeKb collects the outputs the same way.
                originalSizeKb += Utils.getFolderSizeKb(mediaFile.file)
            }

            // The first text shows the full input total against zero, for example "512.0 kb vs
            // 0.0".
            view?.findViewById<TextView>(R.id.resultInfo)?.let { result ->
                result.text = "$originalSizeKb kb vs $resultSizeKb"
            }

            val destinationPath: File =
                File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/PhotoResizer/")

            // flatMap merges the per-file flows, so outputs are not bound to input order; only
            // their summed size is used.
            disposable = Flowable.fromIterable(it)
                .flatMap {
                    // Every output name is built by Utils.generateFileName with the prefix
                    // "convert" and the extension ".jpg".
                    Compressor(activity!!)
                        .setCompressFormat(Bitmap.CompressFormat.JPEG)
                        .setQuality(quality)
                        .setDestinationDirectoryPath(destinationPath.path)
                        .compressToFileAsFlowable(it.file, Utils.generateFileName("convert", ".jpg"))
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The item here is the written output File, and its size is added to the
                    // running total.
                    resultSizeKb += Utils.getFolderSizeKb(it)

                    view?.findViewById<TextView>(R.id.resultInfo)?.let { t ->
                        t.text = "$originalSizeKb kb vs $resultSizeKb"
                    }

                    // Scanning the path makes the new file visible to other apps; the MIME type
                    // list is passed along with it.
                    MediaScannerConnection.scanFile(
                        activity!!, arrayOf(it.path), arrayOf<String>(
                            "image/jpg",
                            "image/jpeg",
                            "image/png"
                        ), null
                    )
                }, {
                    // An error ends the stream, so the completion block below does not run: the
                    // error is shown and the user can continue.
                    it.printStackTrace()
                    // The size text is replaced by the exception's string, so the partial totals
                    // are no longer shown.
                    view?.findViewById<TextView>(R.id.resultInfo)?.text = it.toString()
                    view?.findViewById<LinearLayout>(R.id.loadingContainer)?.visibility = View.GONE
                    view?.findViewById<Button>(R.id.continueBtnStep3)?.visibility = View.VISIBLE
                }, {
                    view?.findViewById<LinearLayout>(R.id.loadingContainer)?.visibility = View.GONE
                    view?.findViewById<Button>(R.id.continueBtnStep3)?.visibility = View.VISIBLE
                })
        }
    }
}
