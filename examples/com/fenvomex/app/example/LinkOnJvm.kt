// Part of the device under Robolectric: link(2) on the JVM's file system. Robolectric leaves
// libcore's native link a silent no-op, so Os.link would neither link nor fail.
package com.fenvomex.app.example

import android.system.ErrnoException
import android.system.OsConstants
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Paths
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class LinkOnJvm : ShadowLinux() {
  @Implementation
  fun link(oldPath: String, newPath: String) {
    try {
      Files.createLink(Paths.get(newPath), Paths.get(oldPath))
    } catch (error: FileAlreadyExistsException) {
      throw ErrnoException("link", OsConstants.EEXIST)
    } catch (error: NoSuchFileException) {
      throw ErrnoException("link", OsConstants.ENOENT)
    }
  }
}
