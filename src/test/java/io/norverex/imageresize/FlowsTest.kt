/*
 * Drives each flow end to end under Robolectric. startFlow clicks a main-screen button and builds
 * the activity from the intent it fired. pick answers the picker request with clip data of
 * generated PNGs. mediaStore registers a content provider under the media store authority. Results
 * may arrive later, so await polls a condition while idling the main looper, and awaitResult reads
 * the result text once the last continue button shows. Output is checked by reading back the files
 * written to Pictures/PhotoResizer.
 */
package io.norverex.imageresize

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import io.norverex.imageresize.fragment.bottomSheet.PresetListDialogFragment
import io.norverex.imageresize.fragment.optim.GalleryOptimStep1Fragment
import io.norverex.imageresize.fragment.resize.ResizeStep2Fragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import java.awt.image.BufferedImage
import java.io.File
import java.util.Random
import javax.imageio.ImageIO

/**
 * Each flow as a user runs it from the main screen; the picker and the media store are the host's,
 * so the test answers for them.
 */
@RunWith(RobolectricTestRunner::class)
class FlowsTest {

    /**
     * Holds the generated PNGs; each test gets a fresh folder.
     */
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun mainScreenStartsEachFlow() {
        // setup() brings the activity to its resumed state, so its buttons already have their
        // listeners.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        mapOf(
            R.id.resizeBtn to ResizeActivity::class.java,
            R.id.compressBtn to CompressActivity::class.java,
            R.id.pngToJpgBtn to PngToJpgActivity::class.java,
            R.id.galleryOptimBtn to GalleryOptimActivity::class.java
        ).forEach { (buttonId, flow) ->
            main.findViewById<View>(buttonId).performClick()
            // Each click queues one started intent, and nextStartedActivity takes them in order,
            // so this checks the button-to-flow pairs one at a time.
            assertEquals(flow.name, shadowOf(main).nextStartedActivity.component?.className)
        }
    }

    @Test
    fun resizeBySizeKeepsTheAspectRatioForAnEmptyField() {
        // The two images have opposite orientations, so the missing height is derived from a
        // different ratio for each.
        val flow = startFlowWith(R.id.resizeBtn, listOf(image(400, 300), image(300, 400)))
        click(flow, R.id.bySizeBtn)
        flow.findViewById<EditText>(R.id.width).setText("200")
        click(flow, R.id.continueBtnStep2)

        assertEquals("Finished!\n 2 files process successfully \n 0 files skipped", awaitResult(flow))
        // Width 200 with an empty height: 400x300 scales by 0.5 to 200x150, and 300x400 scales by
        // 2/3 to 200x266.67, which comes out as 267.
        assertEquals(setOf(200 to 150, 200 to 267), writtenJpegs().map { sizeOf(it) }.toSet())
    }

    @Test
    fun resizeByPercentScalesBothSides() {
        val flow = startFlowWith(R.id.resizeBtn, listOf(image(400, 300), image(300, 400)))
        // Progress 49 is 50 percent, since the percent is the progress plus one, so both sides of
        // both images halve.
        flow.findViewById<SeekBar>(R.id.seekBar).progress = 49
        assertEquals("50 %", flow.findViewById<TextView>(R.id.percent).text.toString())
        click(flow, R.id.continueBtnStep2)

        awaitResult(flow)
        assertEquals(setOf(200 to 150, 150 to 200), writtenJpegs().map { sizeOf(it) }.toSet())
    }

    @Test
    fun presetRowsFillTheSizeFieldsAndRowZeroClearsThem() {
        val flow = startFlowWith(R.id.resizeBtn, listOf(image(40, 30)))
        click(flow, R.id.bySizeBtn)
        val width = flow.findViewById<EditText>(R.id.width)
        val height = flow.findViewById<EditText>(R.id.height)

        // Row 2 is the 800 x 600 preset; tapping row 0 afterwards empties both fields.
        tapPreset(flow, 2)
        assertEquals("800 x 600", "${width.text} x ${height.text}")
        assertEquals("None", tapPreset(flow, 0))
        assertEquals("", "${width.text}${height.text}")
    }

    @Test
    fun aFailedWriteIsCountedAsSkippedAndDoesNotLeaveTheStepLoading() {
        // A file stands where the output folder should be, so nothing can be written.
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PhotoResizer")
            .apply { parentFile!!.mkdirs() }.createNewFile()
        // The same images are run through resize and then PNG to JPG, so both flows hit the
        // blocked folder.
        val images = listOf(image(40, 30), image(30, 40))
        val resize = startFlowWith(R.id.resizeBtn, images)
        click(resize, R.id.continueBtnStep2)
        // Each failed write counts as skipped, and the step still shows its continue button, so
        // awaitResult returns instead of timing out.
        assertEquals("Finished!\n 0 files process successfully \n 2 files skipped", awaitResult(resize))

        // The PNG to JPG step reports the exception's name in its result rather than a count.
        assertTrue(awaitResult(startFlowWith(R.id.pngToJpgBtn, images)).contains("FileNotFoundException"))
    }

    @Test
    fun compressWritesAJpegForEachPickedImageAndShowsBothSizes() {
        val images = listOf(image(400, 300), image(300, 400))
        val flow = startFlowWith(R.id.compressBtn, images)
        // 75 % is the quality step's starting label, read before the seek bar is moved.
        assertEquals("75 %", flow.findViewById<TextView>(R.id.quality).text.toString())
        flow.findViewById<SeekBar>(R.id.seekBar).progress = 60
        click(flow, R.id.continueBtnStep2)

        val result = awaitResult(flow)
        val written = writtenJpegs()
        assertEquals(2, written.size)
        // Both sizes go through getSizeLabel as kb, so the expected text uses the same formatting
        // as the step.
        assertEquals(
            "Finished!\n\nOriginal: ${Utils.getSizeLabel(kb(images))}\nResult: ${Utils.getSizeLabel(kb(written))}",
            result
        )
        click(flow, R.id.continueBtnStep3)
        // The last step's continue sets this result code and finishes the flow.
        assertEquals(666, shadowOf(flow).resultCode)
        assertTrue(flow.isFinishing)
    }

    @Test
    fun pngToJpgConvertsEachPickedImage() {
        val images = listOf(image(40, 30), image(30, 40))
        val flow = startFlowWith(R.id.pngToJpgBtn, images)

        val result = awaitResult(flow)
        val written = writtenJpegs()
        assertEquals(2, written.size)
        // This step reports raw kb doubles without formatting, so the expected text prints them
        // the way a string template does.
        assertEquals("${kb(images)} kb vs ${kb(written)}", result)
    }

    @Test
    fun galleryOptimCompressesJustTheImagesAboveTheThreshold() {
        // The two noisy 200x200 images stay large as PNGs, while the flat 10x10 one is tiny, so
        // only the noisy ones pass a 30 kb threshold.
        mediaStore(listOf(image(200, 200, noise = true), image(10, 10), image(200, 200, noise = true)))
        val flow = startFlow(R.id.galleryOptimBtn)
        val label = flow.findViewById<TextView>(R.id.quality)
        // The label starts at the top threshold, where no image qualifies.
        await { label.text.toString() == "2.20 MB (0 images)" }

        // Dragged to 1: 30 kb.
        val seekBar = flow.findViewById<SeekBar>(R.id.seekBar)
        seekBar.progress = 1
        // Setting progress from code does not call onStopTrackingTouch, so the test calls it the
        // way releasing a drag would.
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        await { label.text.toString() == "30.00 kb (2 images)" }
        // Continue is clicked twice. The first click passes the files to onImagesSelected and
        // shows the quality step, whose button has the same id.
        click(flow, R.id.continueBtnStep2)
        click(flow, R.id.continueBtnStep2)

        assertTrue(awaitResult(flow).startsWith("Finished!"))
        assertEquals(2, writtenJpegs().size)
    }

    @Test
    fun galleryQueriesNothingBeforeThePermissionAndFindsNoImagesWithoutACursor() {
        // Without the permission the flow requests it, and the provider's query count stays 0.
        mediaStore(listOf(image(10, 10)), granted = false)
        val denied = startFlow(R.id.galleryOptimBtn)
        await { denied.findViewById<TextView>(R.id.quality).text.toString() == "2.20 MB (0 images)" }
        assertTrue(Manifest.permission.READ_EXTERNAL_STORAGE in shadowOf(denied).lastRequestedPermission.requestedPermissions)
        assertEquals(0, queries)

        // A null list makes the provider return a null cursor; the step still settles on no
        // images.
        mediaStore(null)
        val empty = startFlow(R.id.galleryOptimBtn)
        await { empty.findViewById<TextView>(R.id.quality).text.toString() == "2.20 MB (0 images)" }
    }

    @Test
    fun continueKeepsItsStepWhenNothingIsPickedOrNoImagePassesTheThreshold() {
        val compress = startFlow(R.id.compressBtn)
        // Continue with nothing picked leaves the pick step showing.
        click(compress, R.id.continueBtnStep1)
        assertTrue(compress.findViewById<View>(R.id.pickBtn).isShown)

        mediaStore(listOf(image(10, 10)))
        val gallery = startFlow(R.id.galleryOptimBtn)
        await { gallery.findViewById<TextView>(R.id.quality).text.toString() == "2.20 MB (0 images)" }
        // No image passes the threshold, so onFilesSelected gets an empty list and no new step is
        // shown.
        click(gallery, R.id.continueBtnStep2)
        assertTrue(gallery.supportFragmentManager.fragments.single() is GalleryOptimStep1Fragment)
    }

    private fun startFlow(buttonId: Int): AppCompatActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(buttonId).performClick()
        val intent = shadowOf(main).nextStartedActivity
        // The flow class is read from the started intent, so the test follows whatever
        // MainActivity wires, and the same intent is passed to the built activity.
        @Suppress("UNCHECKED_CAST")
        val flow = Class.forName(intent.component!!.className) as Class<AppCompatActivity>
        return Robolectric.buildActivity(flow, intent).setup().get()
    }

    /** Starts the flow, picks the images and continues from the pick step. */
    private fun startFlowWith(buttonId: Int, images: List<File>): AppCompatActivity {
        val flow = startFlow(buttonId)
        pick(flow, images)
        click(flow, R.id.continueBtnStep1)
        return flow
    }

    private fun pick(flow: Activity, images: List<File>) {
        click(flow, R.id.pickBtn)
        val request = shadowOf(flow).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // The first uri creates the clip data and the rest are added to it, so even one image
        // arrives as clip data rather than as the data uri.
        val clipData = ClipData.newRawUri("", Uri.fromFile(images[0]))
        images.drop(1).forEach { clipData.addItem(ClipData.Item(Uri.fromFile(it))) }
        // Delivers the picker's result to the flow activity as if the system picker had returned
        // it.
        shadowOf(flow).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { setClipData(clipData) })
        idle()
    }

    /** Opens the preset sheet, taps a row and returns the row's text. */
    private fun tapPreset(flow: AppCompatActivity, row: Int): String {
        click(flow, R.id.presetBtn)
        val step = flow.supportFragmentManager.fragments.filterIsInstance<ResizeStep2Fragment>().single()
        val sheet = step.childFragmentManager.fragments.single() as PresetListDialogFragment
        // findViewHolderForAdapterPosition needs the row laid out, and the click and idle above
        // create and lay out the sheet.
        val text = sheet.requireView().findViewById<RecyclerView>(R.id.list).findViewHolderForAdapterPosition(row)!!.itemView as TextView
        val label = text.text.toString()
        text.performClick()
        idle()
        // Tapping a row dismisses the sheet.
        assertTrue(step.childFragmentManager.fragments.isEmpty())
        return label
    }

    /**
     * Counts media store queries that returned a cursor. JUnit creates a new instance for each
     * test, so the count starts at 0 each time.
     */
    private var queries = 0

    /** Serves the images, or a null cursor, as the media store; with the storage permission granted or not. */
    private fun mediaStore(images: List<File>?, granted: Boolean = true) {
        val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(RuntimeEnvironment.getApplication()).apply { if (granted) grantPermissions(*permissions) else denyPermissions(*permissions) }
        // Registered under MediaStore.AUTHORITY, so queries for any media store uri reach this
        // provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
                images?.let { MatrixCursor(projection).apply { queries++; it.forEach { addRow(arrayOf(it.path, "Camera")) } } }
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
        })
    }

    private fun image(width: Int, height: Int, noise: Boolean = false): File {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        // The seed depends only on the size, so a given image call yields the same pixels, and the
        // same file size, on every run.
        val random = Random(width * 31L + height)
        for (x in 0 until width) for (y in 0 until height) image.setRGB(x, y, if (noise) random.nextInt() else 0x3366CC)
        return folder.newFile().also { ImageIO.write(image, "png", it) }
    }

    /** Each written file, checked to be a JPEG. */
    private fun writtenJpegs(): List<File> {
        val files = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PhotoResizer")
            .listFiles().orEmpty().toList()
        // The format is read from the file's bytes, not from its name.
        files.forEach { assertEquals("JPEG", ImageIO.getImageReaders(ImageIO.createImageInputStream(it)).next().formatName) }
        return files
    }

    private fun sizeOf(image: File) = ImageIO.read(image).let { it.width to it.height }

    /**
     * Bytes divided by 1024, the same kb the app reports.
     */
    private fun kb(files: List<File>) = files.sumOf { it.length() } / 1024.0

    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Runs everything queued on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls every 10 ms for up to 20 seconds, idling the main looper each round so posted results
     * get delivered, and fails with "timed out" after that.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
            idle()
        }
    }

    /** Waits until the last step shows its continue button, then returns its result text. */
    private fun awaitResult(flow: Activity): String {
        // The last continue button becoming visible is taken as the end of processing.
        await { flow.findViewById<View>(R.id.continueBtnStep3)?.visibility == View.VISIBLE }
        return flow.findViewById<TextView>(R.id.resultInfo).text.toString()
    }
}
