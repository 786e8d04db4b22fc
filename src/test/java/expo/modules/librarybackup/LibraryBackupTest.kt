/*
 * Each test drives the LibraryBackup module through `call` with JSON strings and checks the
 * answers against the content resolver. Photos are first written into the app's files directory.
 * They are then saved into the shared image collection, checked for presence by URI, copied back
 * to app paths, or stamped with an EXIF description. Several tests build on an earlier save in the
 * same test: presence and restore need the URI that a save returned.
 */
package expo.modules.librarybackup

import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import com.fenvomex.app.AppTest
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LibraryBackupTest : AppTest() {
  /**
   * A getter rather than a stored value, so the files directory is read from the host at each use.
   */
  private val files get() = host.app.filesDir

  /**
   * The default content is 2048 bytes, each index truncated to a byte. Writing again under the
   * same name replaces the file, which is how a test changes the size of a photo it already saved.
   */
  private fun photo(name: String, bytes: ByteArray = ByteArray(2048) { it.toByte() }) = File(files, name).apply { writeBytes(bytes) }

  /**
   * All entries go in one JSON array string, and the answer is read as an array whose results line
   * up with the entries by index.
   */
  private fun save(vararg entries: JSONObject) = jsonArray(call("LibraryBackup", "saveToMediaStore", JSONArray(entries.toList()).toString()))

  /**
   * The path is a plain filesystem path, not a URI, and the folder title defaults to "Lot 1".
   */
  private fun entry(id: String, file: File, folder: String = "Lot 1") =
    JSONObject().put("id", id).put("path", file.path).put("filename", file.name).put("folderTitle", folder)

  /**
   * Saves a single entry and returns the content URI from its one result.
   */
  private fun savedUri(file: File) = save(entry("x", file)).getJSONObject(0).getString("uri")

  @Test
  fun mediaStoreAccessIsFullFromApi29() = assertEquals("full", call("LibraryBackup", "mediaStoreAccess"))

  @Test
  fun saveGivesOneResultPerEntryUnderASafeFolder() {
    val a = photo("a.jpg")
    // The second entry names a file that was never written, so it must fail on its own while the
    // first entry is still saved.
    val results = save(entry("a", a, "  Trip: 2/3.. "), entry("gone", File(files, "gone.jpg")))
    assertEquals("saved", results.getJSONObject(0).getString("status"))
    assertEquals("failed", results.getJSONObject(1).getString("status"))
    assertEquals("file_missing", results.getJSONObject(1).getString("code"))
    val uri = Uri.parse(results.getJSONObject(0).getString("uri"))
    val resolver = host.app.contentResolver
    assertArrayEquals(a.readBytes(), resolver.openInputStream(uri)!!.use { it.readBytes() })
    resolver.query(uri, arrayOf(MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING), null, null, null)!!.use {
      assertTrue(it.moveToFirst())
      // The title "  Trip: 2/3.. " comes out as "Trip 2 3": outer spaces and trailing dots are
      // dropped, and the colon and slash do not survive as characters or as extra path levels.
      assertEquals("Pictures/ListEngine/Trip 2 3/", it.getString(0))
      // IS_PENDING is 0, so the row was finished and not left half-written.
      assertEquals(0, it.getInt(1))
    }
  }

  @Test
  fun aFinishedRowOfTheSameSizeIsExistingAndAChangedOrPendingOneIsSavedAgain() {
    val a = photo("a.jpg")
    val first = save(entry("a", a)).getJSONObject(0).getString("uri")
    // Saving the same unchanged file again must not add a row; it reports existing with the first
    // URI.
    val again = save(entry("a", a)).getJSONObject(0)
    assertEquals("existing", again.getString("status"))
    assertEquals(first, again.getString("uri"))
    // Rewriting the file with 10 bytes makes its size differ from the stored row, so the next save
    // writes it again, and the old URI is reported not_found afterwards.
    photo("a.jpg", ByteArray(10))
    val changed = save(entry("a", a)).getJSONObject(0)
    assertEquals("saved", changed.getString("status"))
    assertEquals("not_found", json(call("LibraryBackup", "mediaStoreAssetsExist", JSONArray(listOf(first)).toString())).getString(first))
    // setIncludePending widens the collection URI so that pending rows are seen by both the insert
    // and the query below.
    val all = MediaStore.setIncludePending(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY))
    val interrupted = ContentValues().apply {
      put(MediaStore.MediaColumns.DISPLAY_NAME, "b.jpg")
      put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/ListEngine/Lot 2/")
      put(MediaStore.MediaColumns.IS_PENDING, 1)
    }
    val resolver = host.app.contentResolver
    // Inserts a pending row with the same name and folder as the next save, as an interrupted
    // earlier save would leave behind.
    resolver.insert(all, interrupted)
    assertEquals("saved", save(entry("b", photo("b.jpg"), "Lot 2")).getJSONObject(0).getString("status"))
    resolver.query(all, null, "${MediaStore.MediaColumns.RELATIVE_PATH} = ?", arrayOf("Pictures/ListEngine/Lot 2/"), null)!!.use {
      // A count of 1 shows that the save did not leave the pending row beside a new one.
      assertEquals(1, it.count)
    }
  }

  @Test
  fun presenceIsPresentNotFoundOrUnknown() {
    val uri = savedUri(photo("a.jpg"))
    val gone = "content://media/external_primary/images/media/999"
    val file = "file://${photo("b.jpg").path}"
    val answer = json(call("LibraryBackup", "mediaStoreAssetsExist", JSONArray(listOf(uri, gone, file)).toString()))
    assertEquals("present", answer.getString(uri))
    assertEquals("not_found", answer.getString(gone))
    // A file URI is outside the media store, so its presence is unknown rather than not_found.
    assertEquals("unknown", answer.getString(file))
  }

  @Test
  fun restoreCopiesTheBytesAndNeverOverwrites() {
    val a = photo("a.jpg")
    val uri = savedUri(a)
    val destination = File(files, "restored/a.jpg")
    // The "restored" folder does not exist before this call, so the restore must create it.
    assertEquals("restored", call("LibraryBackup", "restoreFromMediaStore", uri, destination.path))
    assertArrayEquals(a.readBytes(), destination.readBytes())
    val occupied = File(files, "restored/b.jpg").apply { writeText("mine") }
    // A destination that already exists still reports restored, but its own content is kept.
    assertEquals("restored", call("LibraryBackup", "restoreFromMediaStore", uri, occupied.path))
    assertEquals("mine", occupied.readText())
    assertEquals("not_found", call("LibraryBackup", "restoreFromMediaStore", "content://media/external_primary/images/media/999", File(files, "c.jpg").path))
    val empty = photo("empty.jpg", ByteArray(0))
    // A zero-byte source counts as not_found, and no destination file may be created for it.
    assertEquals("not_found", call("LibraryBackup", "restoreFromMediaStore", "file://${empty.path}", File(files, "d.jpg").path))
    assertTrue(!File(files, "d.jpg").exists())
  }

  @Test
  fun stampWritesTheDescriptionOnce() {
    val fixture = File(files, "stamp.jpg")
    expo.modules.capture.CaptureFixture.write(fixture, 1, "Lot", "Import", 1_700_000_000_000.0)
    assertEquals(true, call("LibraryBackup", "stampDescription", fixture.path, "Lot 1, tap 1"))
    assertEquals("Lot 1, tap 1", ExifInterface(fixture.path).getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION))
    // The same description given again, now as a file URI, returns false.
    assertEquals(false, call("LibraryBackup", "stampDescription", "file://${fixture.path}", "Lot 1, tap 1"))
    // A missing file is a rejection with the module's error code, not a false.
    assertEquals("ERR_LIBRARY_BACKUP", rejection("LibraryBackup", "stampDescription", File(files, "none.jpg").path, "x").code)
  }
}
