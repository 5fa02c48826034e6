/*
 * Shows the main screen and makes each of its four buttons start its flow's activity with an
 * explicit intent.
 */
package io.norverex.imageresize

import android.content.Intent
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

/**
 * The main screen: a button for each flow, which runs in its own activity.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Each button id is paired with the activity it starts. FlowsTest walks the same pairs, so
        // a new flow needs an entry in both places.
        mapOf(
            R.id.resizeBtn to ResizeActivity::class.java,
            R.id.compressBtn to CompressActivity::class.java,
            R.id.pngToJpgBtn to PngToJpgActivity::class.java,
            R.id.galleryOptimBtn to GalleryOptimActivity::class.java
        ).forEach { (buttonId, flow) ->
            findViewById<Button>(buttonId).setOnClickListener { startActivity(Intent(this, flow)) }
        }
    }
}
