// Android steps of the Maven build, run in `initialize` (see pom.xml):
// 1. each resolved AAR is unpacked and its classes.jar put on the compile and test class paths;
// 2. src/main/java less the excluded sources is copied to target/included-sources;
// 3. aapt (v1) links src/main/res with the AARs' res against Debian's framework-res and writes R;
//    each library gets an R class from its own R.txt with the linked ids;
// 4. Robolectric's test_config.properties points at the linked apk and manifest.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def unzip(File zip, File dir) {
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def f = new File(dir, e.name)
            if (e.directory) { f.mkdirs(); return }
            f.parentFile.mkdirs()
            f.withOutputStream { o -> o << z.getInputStream(e) }
        }
    }
}

def base = project.basedir
def target = new File(project.build.directory)
def pkg = project.properties['android.package']
def aarRoot = new File(target, 'aars')
def resDirs = []
def libraries = [:]

project.artifacts.each { a ->
    if (a.file == null || !a.file.name.endsWith('.aar')) return
    def dir = new File(aarRoot, "${a.groupId}-${a.artifactId}-${a.version}")
    def stamp = new File(dir, '.unpacked')
    if (!stamp.exists()) {
        dir.deleteDir()
        unzip(a.file, dir)
        def res = new File(dir, 'res')
        if (res.isDirectory()) {
            // aapt2-only syntax that aapt v1 rejects
            res.eachFileRecurse { f ->
                if (!f.name.endsWith('.xml')) return
                def t = f.getText('UTF-8')
                def u = t.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                        .replaceAll(/(<attr name="android:[^"]+")\s+format="[^"]*"/, '$1')
                        .replaceAll(/"@id\//, '"@+id/')
                        .replaceAll(/<dimen name="([^"]+)">([0-9.]+)%<\/dimen>/, '<item name="$1" type="fraction">$2%</item>')
                if (u != t) f.write(u, 'UTF-8')
            }
        }
        stamp.text = ''
    }
    def jar = new File(dir, 'classes.jar')
    if (!jar.exists()) new java.util.zip.ZipOutputStream(new FileOutputStream(jar)).withCloseable { it.putNextEntry(new java.util.zip.ZipEntry('META-INF/')) }
    def h = new DefaultArtifactHandler('aar')
    h.addedToClasspath = true
    h.extension = 'aar'
    h.language = 'java'
    a.artifactHandler = h
    a.file = jar
    def res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) resDirs << res
    def rtxt = new File(dir, 'R.txt')
    def manifest = new File(dir, 'AndroidManifest.xml')
    if (rtxt.exists() && rtxt.length() > 0 && manifest.exists()) {
        def m = (manifest.text =~ /package="([^"]+)"/)
        if (m.find()) libraries[m.group(1)] = rtxt
    }
}

// 2. sources
def src = new File(base, 'src/main/java')
def included = new File(target, 'included-sources')
def excluded = (project.properties['excludedSources'] ?: '').readLines()*.trim().findAll { it }
included.deleteDir()
src.eachFileRecurse { f ->
    if (f.directory) return
    def rel = src.toPath().relativize(f.toPath()).toString()
    if (excluded.contains(rel)) return
    def t = new File(included, rel)
    t.parentFile.mkdirs()
    t.bytes = f.bytes
}

// 3. resources
def gen = new File(target, 'generated-sources/r')
gen.deleteDir()
gen.mkdirs()
def symbols = new File(target, 'symbols')
symbols.mkdirs()
def manifestOut = new File(target, 'AndroidManifest.xml')
manifestOut.write(new File(base, 'src/main/AndroidManifest.xml').getText('UTF-8').replace('${applicationId}', pkg), 'UTF-8')
def apk = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifestOut.path,
           '-I', project.properties['framework.res'], '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
def assets = new File(base, 'src/main/assets')
if (assets.isDirectory()) cmd += ['-A', assets.path]
cmd += ['-J', gen.path, '-F', apk.path, '--custom-package', pkg, '--output-text-symbols', symbols.path]
def proc = cmd.execute()
def out = new StringBuilder(), err = new StringBuilder()
proc.consumeProcessOutput(out, err)
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n" + out + err)

def linked = [:]
new File(symbols, 'R.txt').eachLine { l ->
    def p = l.split(' ', 4)
    if (p.length == 4) linked[p[1] + ' ' + p[2]] = [p[0], p[3]]
}
libraries.each { lib, rtxt ->
    if (lib == pkg) return
    def types = new TreeMap()
    rtxt.eachLine { l ->
        def p = l.split(' ', 4)
        if (p.length < 4) return
        def v = linked[p[1] + ' ' + p[2]]
        if (v == null) return
        types.computeIfAbsent(p[1]) { [] } << "        public static ${v[0] == 'int[]' ? 'int[]' : 'int'} ${p[2]} = ${v[1]};"
    }
    def sb = new StringBuilder("package ${lib};\n\npublic final class R {\n")
    types.each { t, lines -> sb << "    public static final class ${t} {\n" << lines.join('\n') << "\n    }\n" }
    sb << "}\n"
    def f = new File(gen, lib.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs()
    f.write(sb.toString(), 'UTF-8')
}

// 4. Robolectric
def cfg = new File(target, 'generated-test-resources/com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.write("android_resource_apk=${apk.absolutePath}\nandroid_merged_manifest=${manifestOut.absolutePath}\nandroid_custom_package=${pkg}\n", 'UTF-8')
