/*
 * Checks Utils under plain JUnit: where the kb and MB labels switch, that file names stay unique,
 * and the sizes of files and folders.
 */
package io.norverex.imageresize

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class UtilsTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun sizeLabelTakesKbAndSwitchesToMbAt1024() {
        assertEquals("512.00 kb", Utils.getSizeLabel(512.0))
        // 2250 kb / 1024 = 2.197 MB, which rounds to 2.20.
        assertEquals("2.20 MB", Utils.getSizeLabel(2250.0))
    }

    @Test
    fun generatedFileNamesAreUniqueWithinOneMillisecond() {
        // Calls in one tight loop often share a millisecond, so the counter is what keeps the
        // names apart.
        val names = (1..500).map { Utils.generateFileName("resize", ".jpg") }
        assertEquals(500, names.toSet().size)
        names.forEach { assertTrue(it.startsWith("resize_") && it.endsWith(".jpg")) }
    }

    @Test
    fun folderSizeCountsAFileAndEverythingUnderAFolder() {
        val file = folder.newFile("a.bin").apply { writeBytes(ByteArray(2048)) }
        folder.newFolder("sub")
        folder.newFile("sub/b.bin").writeBytes(ByteArray(1024))

        assertEquals(2048.0, Utils.getFolderSize(file), 0.0)
        assertEquals(2.0, Utils.getFolderSizeKb(file), 0.0)
        // The folder total counts a.bin and sub/b.bin: 2048 + 1024 = 3072 bytes, and the directory
        // entries themselves add nothing.
        assertEquals(3072.0, Utils.getFolderSize(folder.root), 0.0)
        assertEquals(3.0, Utils.getFolderSizeKb(folder.root), 0.0)
        // null gives 0 rather than throwing.
        assertEquals(0.0, Utils.getFolderSizeKb(null), 0.0)
    }
}
