/*
 * Describes how one photo's upload run ends: attached to an item, handed back with a code, signed
 * out, or told to wait for a reason, possibly for this photo only.
 */
package expo.modules.photouploader

import org.json.JSONObject

internal sealed interface Outcome {
    data class Attached(
        val item: JSONObject,
        val folderServerId: String? = null,
        val bulkImportServerId: String? = null,
        val folderClientKey: String? = null,
        val bulkImportClientKey: String? = null,
    ) : Outcome {
        /**
         * Only non-null destination fields are added, so a missing one is absent from the receipt
         * rather than written as null.
         */
        fun receipt(): JSONObject = JSONObject().put("kind", "attached").put("item", item).also { receipt ->
            folderServerId?.let { receipt.put("folderServerId", it) }
            bulkImportServerId?.let { receipt.put("bulkImportServerId", it) }
            folderClientKey?.let { receipt.put("folderClientKey", it) }
            bulkImportClientKey?.let { receipt.put("bulkImportClientKey", it) }
        }
    }

    data class HandedBack(val code: String, val error: String?) : Outcome

    data object SignedOut : Outcome

    data class Wait(val reason: String, val message: String, val thisPhotoOnly: Boolean = false) : Outcome
}
