package io.norverex.imageresize

import android.os.Environment
import io.norverex.imageresize.fragment.resize.Preset
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

object Utils {

    /**
     * Entry 0 stands for no preset; the sheet shows it under the "none" string.
     */
    val PRESET_LIST: List<Preset> = listOf(
        Preset(0, 0, "None"),
        Preset(640, 480, "640 x 480"),
        Preset(800, 600, "800 x 600"),
        Preset(1024, 768, "1024 x 768"),
        Preset(1280, 720, "1280 x 720 (HD)"),
        Preset(1920, 1080, "1920 x 1080 (Full HD)"),
        Preset(1080, 1080, "1080 x 1080 (square)")
    )

    private val fileCounter = AtomicInteger()

    /**
     * Size in bytes of a file, or of everything under a folder.
     */
    fun getFolderSize(file: File): Double {
        if (!file.isDirectory) return file.length().toDouble()
        return file.listFiles()?.sumOf { getFolderSize(it) } ?: 0.0
    }

    fun getFolderSizeKb(file: File?): Double = if (file == null) 0.0 else getFolderSize(file) / 1024.0

    /**
     * A readable size from a size in kb.
     */
    fun getSizeLabel(sizeKb: Double): String =
        if (sizeKb < 1024) String.format(Locale.US, "%.2f kb", sizeKb)
        else String.format(Locale.US, "%.2f MB", sizeKb / 1024)

    /**
     * Unique on every call, even for calls within one millisecond.
     */
    fun generateFileName(prefix: String, extension: String): String =
        "${prefix}_${System.currentTimeMillis()}_${fileCounter.incrementAndGet()}$extension"

    /**
     * The file of that name in Pictures/PhotoResizer, making the folder; nothing is written.
     */
    fun getFileWithouSaving(name: String): File {
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PhotoResizer")
        folder.mkdirs()
        return File(folder, name)
    }
}
