// Maven resolves the androidx AARs but puts none of their classes on a class path. This puts each
// AAR's classes.jar and libs/*.jar into target/classes (test-scope ones into target/test-classes),
// links the AARs' resources with the app's manifest through Debian's aapt2, writing R.java for every
// library package, and tells Robolectric where the manifest and the linked resources are.
def target = new File(project.build.directory)
def classes = new File(project.build.outputDirectory)
def testClasses = new File(project.build.testOutputDirectory)
def work = new File(target, 'android')
def generated = new File(target, 'generated-sources/r')
def frameworkRes = project.properties['framework.res']
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
[work, generated, classes, testClasses].each { it.mkdirs() }

def unzip = { File zip, File into ->
  new java.util.zip.ZipFile(zip).withCloseable { archive ->
    archive.entries().findAll { !it.directory }.each { entry ->
      def out = new File(into, entry.name)
      out.parentFile.mkdirs()
      out.withOutputStream { it << archive.getInputStream(entry) }
    }
  }
}

def run = { List command ->
  def process = command.collect { it.toString() }.execute()
  def out = new StringBuffer()
  process.consumeProcessOutput(out, out)
  if (process.waitFor() != 0) throw new IllegalStateException("${command[0..1].join(' ')} failed:\n$out")
}

def compiled = []
def packages = []
project.artifacts.findAll { it.type == 'aar' }.sort { it.artifactId }.each { aar ->
  def dir = new File(work, "${aar.groupId}-${aar.artifactId}")
  dir.deleteDir()
  unzip(aar.file, dir)
  def into = aar.scope == 'test' ? testClasses : classes
  def jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.toList() ?: [])
  jars.findAll { it.name.endsWith('.jar') && it.exists() }.each { unzip(it, into) }

  def res = new File(dir, 'res')
  if (res.directory && res.list().length > 0) {
    // framework-res.apk is API 29 and lacks android:lStar, so the library keeps it as its own attribute.
    res.eachFileRecurse { file ->
      if (file.name.endsWith('.xml') && file.text.contains('android:lStar')) file.text = file.text.replace('android:lStar', 'lStar')
    }
    def flat = new File(work, "${aar.artifactId}.zip")
    run(['aapt2', 'compile', '--dir', res, '-o', flat])
    compiled << flat
  }
  if (new File(dir, 'R.txt').exists()) packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
}

def apk = new File(work, 'app.apk')
def link = ['aapt2', 'link', '-I', frameworkRes, '--manifest', manifest, '-o', apk, '--java', generated, '--auto-add-overlay']
if (packages) link += ['--extra-packages', packages.unique().join(':')]
compiled.each { link += ['-R', it] }
run(link)

def config = new File(testClasses, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${manifest.absolutePath}\nandroid_resource_apk=${apk.absolutePath}\n"
