/*
 * Shows one MediaFile in the picture ImageView of a list row, loading it with Glide from its uri
 * or its file and showing an error drawable if the load fails.
 */
package io.norverex.imageresize.views

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import io.norverex.imageresize.R
import io.norverex.imageresize.fragment.MediaFile

class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val picture = itemView.findViewById<ImageView>(R.id.picture)

    fun bindView(file: MediaFile) {
        // The uri takes priority when both are set; when both are null no request is made and the
        // picture is left untouched.
        if (file.uri != null) {
            Glide.with(itemView).load(file.uri)
                .error(R.drawable.baseline_error_outline_black_18)
                .into(picture)
        } else if (file.file != null) {
            Glide.with(itemView).load(file.file)
                .error(R.drawable.baseline_error_outline_black_18)
                .into(picture)
        }
    }
}
