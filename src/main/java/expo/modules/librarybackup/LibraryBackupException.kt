package expo.modules.librarybackup

import expo.modules.kotlin.exception.CodedException

/**
 * Every deliberate failure in the native layer.
 */
internal class LibraryBackupException(message: String) : CodedException(message)
