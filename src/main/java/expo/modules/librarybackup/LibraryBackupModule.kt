/*
 * Exposes library-backup operations to JavaScript as the Expo module LibraryBackup. The context
 * getter is evaluated on every access, so a call made after the React context is lost throws
 * ReactContextLost. JSON strings from JavaScript are parsed with org.json and handed to helper
 * objects that check, save or restore media. Their results go back as strings, and any path passes
 * through fileFrom first.
 */
package expo.modules.librarybackup

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import org.json.JSONArray

class LibraryBackupModule : expo.modules.kotlin.modules.Module() {
    private val context: Context get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

    companion object {
        // Accepts either a plain filesystem path or a file:// URI.
        fun fileFrom(pathOrUri: String): File = if (pathOrUri.startsWith("file://")) File(Uri.parse(pathOrUri).path ?: pathOrUri) else File(pathOrUri)
    }

    override fun definition() = ModuleDefinition {
        Name("LibraryBackup")

        // Returns "full" on API 29 and above, or when WRITE_EXTERNAL_STORAGE
        // is granted; "denied" otherwise.
        Function("mediaStoreAccess") {
            return@Function if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                "full"
            } else if (context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                "full"
            } else {
                "denied"
            }
        }

        AsyncFunction("mediaStoreAssetsExist") { json: String ->
            MediaStorePresence.check(context, JSONArray(json)).toString()
        }

        AsyncFunction("stampDescription") { path: String, description: String ->
            DescriptionStamp.stamp(fileFrom(path), description)
        }

        AsyncFunction("saveToMediaStore") { json: String ->
            val array = JSONArray(json)
            val results = JSONArray()
            // Saves run one at a time in input order, so result i belongs to input i. A non-object
            // element makes getJSONObject throw, which ends the loop after the earlier saves have
            // already run.
            for (i in 0 until array.length()) {
                results.put(MediaStoreSaver.save(context, array.getJSONObject(i)))
            }
            results.toString()
        }

        AsyncFunction("restoreFromMediaStore") { publicLocation: String, destinationPath: String ->
            MediaStoreRestorer.restore(context, publicLocation, fileFrom(destinationPath))
        }
    }
}
