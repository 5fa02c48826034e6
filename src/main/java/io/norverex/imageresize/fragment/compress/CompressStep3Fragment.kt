/*
 * Compresses a list of images to JPEG files in the public Pictures/PhotoResizer folder at a given
 * quality, then shows the total original and result sizes. The caller sets allImages and quality
 * before the view is created. onCreateView copies the image count into size, onViewCreated starts
 * compression, and onDestroyView disposes the subscription. Each compressed file is added to
 * resultSizeKb and passed to the media scanner on the main thread. When the number of finished
 * files reaches size, the loading view is hidden and Continue appears, which sets result 666 and
 * finishes the activity.
 */
package io.norverex.imageresize.fragment.compress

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

class CompressStep3Fragment : Fragment() {

  /**
   * Must be set before onCreateView, which reads its size into the size field.
   */
  var allImages: MutableList<MediaFile>? = null
  var quality = 100
  var originalSizeKb = 0.0
  var resultSizeKb = 0.0
  /**
   * Number of files that must finish before the completed state is shown, compared against the
   * running count in startCompression.
   */
  var size = 0
  private var disposable: Disposable? = null

  fun startCompression() {

    // Original sizes are added to the existing total, so the sum includes whatever originalSizeKb
    // held before this call.
    allImages?.let { images ->
      images.forEach { file ->
        originalSizeKb += Utils.getFolderSizeKb(file.file)
      }
      // Interim text shown while compression runs; resultSizeKb has not grown yet at this point.
      view?.findViewById<TextView>(R.id.resultInfo)?.text = "$originalSizeKb kb vs $resultSizeKb"
      var count = 0
      val destinationPath = File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/PhotoResizer/"
      )
      // flatMap lets compressions finish in any order, so a counter, not an index, tracks how many
      // are done.
      disposable = Flowable.fromIterable(allImages)
        .flatMap { file ->
          Compressor(activity!!)
            .setCompressFormat(Bitmap.CompressFormat.JPEG)
            .setQuality(quality)
            .setDestinationDirectoryPath(destinationPath.path)
            .compressToFileAsFlowable(file.file, Utils.generateFileName("compress", ".jpg"))
        }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
          { file ->
            resultSizeKb += Utils.getFolderSizeKb(file)
            // For example, with three images the completed state appears only after the third
            // compressed file arrives, whichever one that is.
            count++
            if (count == size) {
              view?.findViewById<LinearLayout>(R.id.loadingContainer)?.visibility = View.GONE
              view?.findViewById<Button>(R.id.continueBtnStep3)?.visibility = View.VISIBLE
              view?.findViewById<TextView>(R.id.resultInfo)?.text =
                "${getString(R.string.finished)}!\n\n${getString(R.string.original)}${Utils.getSizeLabel(
                  originalSizeKb
                )}\n${getString(R.string.result)}${Utils.getSizeLabel(resultSizeKb)}"
            }
            // Registers the new file with the media store so that galleries can list it.
            MediaScannerConnection.scanFile(activity!!, arrayOf(file.path), arrayOf("image/jpeg", "image/png"), null)
          },
          {
            // In RxJava an error ends the stream, so later images produce no results: the error is
            // shown and the user can continue.
            it.printStackTrace()
            view?.findViewById<LinearLayout>(R.id.loadingContainer)?.visibility = View.GONE
            view?.findViewById<Button>(R.id.continueBtnStep3)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.resultInfo)?.text = it.toString()
          },
          {
            //onComplete
          })
    }

  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    val view = inflater.inflate(R.layout.fragment_compress_step3, container, false)
    view?.findViewById<LinearLayout>(R.id.processingontainer)?.visibility = View.VISIBLE
    size = allImages?.size ?: 0
    view?.findViewById<Button>(R.id.continueBtnStep3)?.setOnClickListener {
      // Result code 666 tells the calling activity that this flow has finished.
      activity?.setResult(666)
      activity?.finish()
    }
    return view
  }

  // Started once the fragment holds its view, which shows the sizes; stopped when the view goes.
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    startCompression()
  }

  override fun onDestroyView() {
    // Disposing the subscription stops later results from writing to a view that no longer exists.
    disposable?.dispose()
    super.onDestroyView()
  }
}
