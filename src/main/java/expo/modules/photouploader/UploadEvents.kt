package expo.modules.photouploader

object UploadEvents {
  // Called whenever upload state changes, if set.
  @Volatile
  var listener: (() -> Unit)? = null

  fun changed() {
    // The volatile field is read once here, so clearing it concurrently cannot fail between check
    // and call.
    listener?.invoke()
  }
}
