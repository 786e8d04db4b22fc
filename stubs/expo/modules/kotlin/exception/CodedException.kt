// Stand-in for Expo's CodedException: an error that reaches JavaScript with a code. Without one
// given, the code comes from the class name: LibraryBackupException gives ERR_LIBRARY_BACKUP.
package expo.modules.kotlin.exception

open class CodedException(code: String?, message: String?, cause: Throwable?) : Exception(message, cause) {
  constructor(message: String?, cause: Throwable? = null) : this(null, message, cause)

  val code: String = code ?: "ERR_" + javaClass.simpleName.removeSuffix("Exception")
    .replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").uppercase()
}

object Exceptions {
  class ReactContextLost : CodedException("The React context has been lost.")
}
