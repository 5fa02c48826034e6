package io.norverex.imageresize.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.norverex.imageresize.R
import io.norverex.imageresize.Utils
import io.norverex.imageresize.views.SelectImageAdapter

import java.io.File

/**
 * The first step of the resize, compress and PNG to JPG flows: picks images with the system picker
 * and shows them.
 */
class SelectImagesFragment : Fragment() {

    var listener: SelectImagesFragmentListener? = null

    private val REQUEST_PICK_IMAGES = 200
    private val adapter = SelectImageAdapter()
    private var images = mutableListOf<MediaFile>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_select_images, container, false)

        view.findViewById<RecyclerView>(R.id.images).let {
            it.layoutManager = GridLayoutManager(context, 3)
            it.adapter = adapter
        }

        view.findViewById<Button>(R.id.pickBtn).setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            startActivityForResult(intent, REQUEST_PICK_IMAGES)
        }

        view.findViewById<Button>(R.id.continueBtnStep1).setOnClickListener {
            // The later steps cannot finish on an empty list, so this step stays until images are picked.
            if (images.isNotEmpty()) {
                listener?.onImagesSelected(images)
            }
        }
        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_PICK_IMAGES || resultCode != Activity.RESULT_OK || data == null) {
            return
        }
        // Several picked images come as clip data, a single one as the data uri.
        val clipData = data.clipData
        val uris = if (clipData != null) {
            (0 until clipData.itemCount).map { clipData.getItemAt(it).uri }
        } else {
            listOfNotNull(data.data)
        }
        images = uris.map { toMediaFile(it) }.toMutableList()
        adapter.setImagesList(images)
    }

    /**
     * The later steps read files, so the picked image is copied into the cache folder.
     */
    private fun toMediaFile(uri: Uri): MediaFile {
        val file = File(requireContext().cacheDir, Utils.generateFileName("picked", ""))
        requireContext().contentResolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
        val mediaFile = MediaFile()
        mediaFile.uri = uri
        mediaFile.file = file
        mediaFile.size = Utils.getFolderSize(file)
        return mediaFile
    }
}
