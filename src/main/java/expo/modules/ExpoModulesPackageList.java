package expo.modules;

import expo.modules.capture.CaptureModule;
import expo.modules.kotlin.modules.Module;
import expo.modules.librarybackup.LibraryBackupModule;
import expo.modules.photouploader.PhotoUploaderModule;
import java.util.Arrays;
import java.util.List;

// The app's Expo modules, listed as Expo's autolinking lists a project's modules for the host.
public class ExpoModulesPackageList {
  public static List<Class<? extends Module>> getModulesList() {
    return Arrays.asList(CaptureModule.class, LibraryBackupModule.class, PhotoUploaderModule.class);
  }
}
