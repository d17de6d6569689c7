// Maven puts no AAR on a class path. This unpacks each resolved AAR into target/aar/<group>/<artifact>
// (two AARs share the file name runtime-1.1.1.aar), swaps the artifact's file for its classes.jar,
// so the compiler and surefire see the classes, and hands each AAR's res/ to aapt.
import java.util.zip.ZipFile

def target = new File(project.build.directory)
def basedir = project.basedir
def manifest = new File(basedir, 'src/main/AndroidManifest.xml').path
def aapt = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
            '-I', project.properties['framework.res'],
            '-M', manifest,
            '-S', new File(basedir, 'src/main/res').path]
def packages = []
project.artifacts.findAll { it.type == 'aar' }.each { artifact ->
    def dir = new File(target, "aar/${artifact.groupId}/${artifact.artifactId}")
    new ZipFile(artifact.file).withCloseable { zip ->
        zip.entries().findAll { !it.directory }.each { entry ->
            def file = new File(dir, entry.name)
            file.parentFile.mkdirs()
            file.withOutputStream { it << zip.getInputStream(entry) }
        }
    }
    def res = new File(dir, 'res')
    if (res.isDirectory()) {
        aapt += ['-S', res.path]
        packages << new groovy.xml.XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text()
    }
    artifact.file = new File(dir, 'classes.jar')
    def handler = new org.apache.maven.artifact.handler.DefaultArtifactHandler('aar')
    handler.addedToClasspath = true
    artifact.artifactHandler = handler
}

def generated = new File(target, 'generated-sources/r')
generated.mkdirs()
def resourceApk = new File(target, 'resources.ap_')
aapt += ['--extra-packages', packages.join(':'), '-J', generated.path, '-F', resourceApk.path]
def process = aapt.execute()
process.consumeProcessOutput(System.out, System.err)
if (process.waitFor() != 0) throw new IllegalStateException('aapt failed: ' + aapt.join(' '))
project.addCompileSourceRoot(generated.path)

// Robolectric reads the resources and the manifest from this file on the test class path.
def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_resource_apk=${resourceApk.path}
android_merged_manifest=${manifest}
android_custom_package=com.lanretra.discoveryconnect2
"""
