/*
 * Feeds MediaFile thumbnails to a RecyclerView. Each row is inflated from adapter_image and
 * wrapped in an ImageViewHolder, which loads the picture. setImagesList replaces the whole list
 * and refreshes every row.
 */
package io.norverex.imageresize.views

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.norverex.imageresize.R
import io.norverex.imageresize.fragment.MediaFile

class SelectImageAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Stays null until setImagesList is first called, so getItemCount reports 0 and no row is
     * bound before then.
     */
    private var images: List<MediaFile>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_image, parent, false)

        return ImageViewHolder(view)
    }

    override fun getItemCount(): Int {
        return images?.size ?: 0
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only creates ImageViewHolder instances.
        val holder = viewHolder as ImageViewHolder
        holder.bindView(images!![position])
    }

    fun setImagesList(images: List<MediaFile>) {
        // Keeps the caller's list reference, and notifyDataSetChanged rebinds all rows since no
        // per-item changes are computed.
        this.images = images
        notifyDataSetChanged()
    }
}
