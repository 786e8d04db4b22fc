// Stand-in for the parts of Android's media provider (a device part) that Robolectric's own media
// provider leaves out. When a row is published (IS_PENDING back to 0), the real provider records
// the size of the bytes written to it in _size, and a query leaves pending rows out unless its uri
// asks for them with includePending. This wraps the media provider that the host registers, hands
// every call on to it, and does those two things.
package androidmedia

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

class PublishedSizes(private val media: ContentProvider) : ContentProvider() {
  override fun onCreate() = true

  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
    if (uri.getQueryParameter("includePending") == "1") media.query(uri, projection, selection, args, sort)
    else media.query(uri, projection, listOfNotNull(selection, "${MediaStore.MediaColumns.IS_PENDING} = 0").joinToString(" AND ") { "($it)" }, args, sort)

  override fun getType(uri: Uri) = media.getType(uri)

  override fun insert(uri: Uri, values: ContentValues?) = media.insert(uri, values)

  override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = media.delete(uri, selection, args)

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? = media.openFile(uri, mode)

  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
    val count = media.update(uri, values, selection, args)
    if (values?.getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 0) {
      media.query(uri, arrayOf(MediaStore.MediaColumns.DATA), selection, args, null)?.use { rows ->
        if (rows.moveToFirst()) {
          val size = ContentValues().apply { put(MediaStore.MediaColumns.SIZE, File(rows.getString(0)).length()) }
          media.update(uri, size, selection, args)
        }
      }
    }
    return count
  }
}
