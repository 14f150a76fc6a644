// Android build steps Maven has no plugin for, run by GMavenPlus in the initialize phase:
// 1. resolves the Android libraries named in the pom (highest version wins, BOMs and POM
//    exclusions as constraints, .aar or .jar by packaging), unzips every AAR and puts its jars on
//    the compile or test class path;
// 2. links the app's res/ and every library's res/ with Debian's aapt into one resource APK,
//    checks that R.java's fixed ids came out of it, and writes one R class per AAR package;
// 3. writes Robolectric's test_config.properties.
import groovy.xml.XmlSlurper
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact as AetherArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import org.apache.maven.artifact.versioning.ComparableVersion

def system = session.container.lookup(RepositorySystem)
def repoSession = session.repositorySession
def repos = project.remoteProjectRepositories
def target = new File(project.build.directory)
def frameworkRes = '/usr/share/android-framework-res/framework-res.apk'

def coords = { String name -> project.properties[name].split(',')*.trim().findAll { it } }
def skip = coords('android.skip').collect { it.replace('.', '\\.').replace('*', '.*') }
def skipped = { String ga -> skip.any { ga ==~ it } }
def plain = { String v -> v?.replaceAll(/[\[\]()]/, '')?.split(',')?.find { it.trim() }?.trim() }
def higher = { String a, String b -> !a ? b : !b ? a : new ComparableVersion(a) >= new ComparableVersion(b) ? a : b }

def resolve = { String g, String a, String ext, String v ->
    system.resolveArtifact(repoSession, new ArtifactRequest(new AetherArtifact(g, a, ext, v), repos, null)).artifact.file
}
def descriptors = [:]
def descriptor = { String g, String a, String v ->
    descriptors.computeIfAbsent("$g:$a:$v".toString()) {
        system.readArtifactDescriptor(repoSession, new ArtifactDescriptorRequest(new AetherArtifact(g, a, 'pom', v), repos, null))
    }
}
def packagings = [:]
def packaging = { String g, String a, String v ->
    packagings.computeIfAbsent("$g:$a:$v".toString()) {
        new XmlSlurper().parse(resolve(g, a, 'pom', v)).packaging.text() ?: 'jar'
    }
}

// Libraries Maven resolved itself (Kotlin, Robolectric and what they bring) keep their versions.
def mavenGas = project.artifacts.collect { "$it.groupId:$it.artifactId".toString() } as Set
def managed = [:]
def roots = []
['android.compile': 'compile', 'android.test': 'test'].each { prop, scope ->
    coords(prop).each { c ->
        def p = c.split(':')
        if (p.size() > 3 && p[3] == 'bom') {
            descriptor(p[0], p[1], p[2]).managedDependencies.each {
                def ga = "$it.artifact.groupId:$it.artifact.artifactId".toString()
                managed[ga] = higher(managed[ga], it.artifact.version)
            }
        } else {
            roots << [g: p[0], a: p[1], v: p.size() > 2 ? p[2] : null, scope: scope]
        }
    }
}
def managedVersion = { String ga -> managed[ga] ?: managed[ga.replaceAll(/-android$/, '')] }
// Groups whose modules Gradle keeps at one version through module metadata.
def aligned = coords('android.aligned') as Set
def groupMax = [:]

// Walks the graph again until no version changes, so that each library's dependencies are those
// of the version that won.
def chosen = [:]
def scopes = [:]
def edges = [:]
boolean changed = true
while (changed) {
    changed = false
    scopes.clear()
    def queue = roots.collect { it + [excl: [] as Set] }
    while (queue) {
        def n = queue.remove(0)
        def ga = "$n.g:$n.a".toString()
        if (ga in mavenGas || skipped(ga) || n.excl.any { ga ==~ it }) continue
        def v = higher(higher(chosen[ga], plain(n.v)), managedVersion(ga))
        if (n.g in aligned) v = groupMax[n.g] = higher(v, groupMax[n.g])
        if (v != chosen[ga]) { chosen[ga] = v; changed = true }
        if (scopes[ga] == 'compile' || scopes[ga] == n.scope) continue
        scopes[ga] = n.scope
        def deps = descriptor(n.g, n.a, v).dependencies.findAll { !it.optional && it.scope in ['compile', 'runtime', ''] }
        edges[ga] = deps.collect { "$it.artifact.groupId:$it.artifact.artifactId".toString() }
        deps.each { d ->
            def excl = n.excl + d.exclusions.collect { "${it.groupId}:${it.artifactId}".replace('.', '\\.').replace('*', '.*') }
            queue << [g: d.artifact.groupId, a: d.artifact.artifactId, v: d.artifact.version, scope: n.scope, excl: excl]
        }
    }
}

// A multiplatform root module only points at its platform module (X -> X-android or X-jvm).
def isRoot = { String ga -> edges[ga]?.any { it == ga + '-android' || it == ga + '-jvm' } }

def handler = new DefaultArtifactHandler('jar')
handler.addedToClasspath = true
def artifacts = new LinkedHashSet(project.artifacts.findAll { it.type != 'aar' })
def aars = []
def addJar = { String g, String a, String v, String scope, String classifier, File f ->
    def art = new org.apache.maven.artifact.DefaultArtifact(g, a, v, scope, 'jar', classifier, handler)
    art.file = f
    art.resolved = true
    artifacts << art
}
def addAar = { String g, String a, String v, String scope, File file ->
    def dir = new File(target, "aars/$g-$a-$v")
    if (!dir.exists()) new java.util.zip.ZipFile(file).withCloseable { zip ->
        zip.entries().findAll { !it.directory }.each { e ->
            def out = new File(dir, e.name)
            out.parentFile.mkdirs()
            out.bytes = zip.getInputStream(e).bytes
        }
    }
    if (new File(dir, 'classes.jar').exists()) addJar(g, a, v, scope, 'classes', new File(dir, 'classes.jar'))
    new File(dir, 'libs').listFiles()?.each { addJar(g, a, v, scope, it.name - '.jar', it) }
    aars << [dir: dir, scope: scope]
}
project.artifacts.findAll { it.type == 'aar' }.each { addAar(it.groupId, it.artifactId, it.version, it.scope, it.file) }
scopes.each { ga, scope ->
    if (isRoot(ga)) return
    def (g, a) = ga.split(':')
    def v = chosen[ga]
    def pkg = packaging(g, a, v)
    if (pkg == 'aar') addAar(g, a, v, scope, resolve(g, a, 'aar', v))
    else if (pkg != 'pom') addJar(g, a, v, scope, null, resolve(g, a, 'jar', v))
}
project.resolvedArtifacts = artifacts
log.info("Android libraries: ${scopes.size()} resolved, ${aars.size()} AARs")

// --- Resources -----------------------------------------------------------------------------
def known = [:].withDefault { [] as Set }
def dump = ['aapt', 'dump', 'resources', frameworkRes].execute().text
(dump =~ /spec resource 0x[0-9a-f]+ android:(\w+)\/(\w+)/).each { known[it[1]] << it[2] }
def androidAttr = ~/\s+android:([A-Za-z_]+)="[^"]*"/

// aapt 1 reads the aapt2 id shorthand and no attribute newer than API 29.
def rewrite = { File from, File to ->
    from.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        def out = new File(to, from.toPath().relativize(f.toPath()).toString())
        out.parentFile.mkdirs()
        if (!f.name.endsWith('.xml')) { out.bytes = f.bytes; return }
        def text = f.getText('UTF-8')
        text = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
        text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        text = text.replaceAll(/<attr name="android:(\w+)"\s*\/>/) { all, n -> n in known.attr ? all : '' }
        text = text.replaceAll(/(?s)<item name="android:(\w+)"[^>]*>.*?<\/item>/) { all, n -> n in known.attr ? all : '' }
        text = text.replaceAll(androidAttr) { all, n -> n in known.attr ? all : '' }
        out.setText(text, 'UTF-8')
    }
}
def aaptDir = new File(target, 'aapt')
def resDirs = [new File(project.basedir, 'src/main/res')]
aars.each { aar ->
    def res = new File(aar.dir, 'res')
    if (res.directory && res.list().length > 0) {
        def fixed = new File(aaptDir, "res/${aar.dir.name}")
        if (!fixed.exists()) rewrite(res, fixed)
        resDirs << fixed
    }
}

// The manifest aapt links also names the activities of the libraries, which Robolectric looks up.
def libPackage = { File dir -> new XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text() }
def activities = aars.collectMany { aar ->
    def manifest = new XmlSlurper(false, false).parse(new File(aar.dir, 'AndroidManifest.xml'))
    manifest.application.activity.collect {
        def name = it.'@android:name'.text()
        "        <activity android:name=\"${name.startsWith('.') ? libPackage(aar.dir) + name : name}\" android:exported=\"true\"/>"
    }
}
def appManifest = new File(project.basedir, 'src/main/AndroidManifest.xml').getText('UTF-8')
def merged = new File(aaptDir, 'manifest/AndroidManifest.xml')
merged.parentFile.mkdirs()
merged.setText(appManifest.replace('</application>', activities.join('\n') + '\n    </application>'), 'UTF-8')

def apk = new File(aaptDir, 'resources.ap_')
def gen = new File(aaptDir, 'gen')
gen.mkdirs()
def cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors', '-M', merged.path,
           '-I', frameworkRes, '-F', apk.path, '-J', gen.path, '--output-text-symbols', aaptDir.path]
resDirs.each { cmd += ['-S', it.path] }
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$err")

// One table for every package: R.txt ids collide between libraries.
def table = [:]
new File(aaptDir, 'R.txt').eachLine { line ->
    def m = line =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
    if (m) table["${m[0][2]} ${m[0][3]}".toString()] = [m[0][1], m[0][4]]
}
def appR = new File(project.basedir, 'src/main/java/br/com/oblarel/tv/R.java').getText('UTF-8')
(appR =~ /class (\w+) \{/).each { cls ->
    def body = appR.substring(appR.indexOf("class ${cls[1]} {"))
    body = body.substring(0, body.indexOf('}', body.indexOf('}') + 1))
    (body =~ /int (\w+) = (\d+);/).each {
        def linked = table["${cls[1]} ${it[1]}".toString()]?.getAt(1)
        if (linked == null || Integer.decode(linked) != (it[2] as int)) {
            throw new IllegalStateException("R.${cls[1]}.${it[1]} is ${it[2]} in R.java but ${linked} in the resource table")
        }
    }
}

def rSources = new File(target, 'generated-sources/r')
def packages = [:].withDefault { [:].withDefault { [:] } }
aars.each { aar ->
    def rTxt = new File(aar.dir, 'R.txt')
    if (!rTxt.exists() || rTxt.length() == 0) return
    def types = packages[libPackage(aar.dir)]
    rTxt.eachLine { line ->
        def m = line =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
        if (!m) return
        def (kind, type, name, own) = m[0][1..4]
        def value = table["$type $name".toString()]?.getAt(1) ?: own
        types[type][name] = "        public static final $kind $name = ${kind == 'int' ? value : 'new int[] ' + value};"
    }
}
packages.each { pkg, types ->
    def out = new File(rSources, pkg.replace('.', '/') + '/R.java')
    out.parentFile.mkdirs()
    out.setText("package $pkg;\n\npublic final class R {\n" + types.collect { type, lines ->
        "    public static final class $type {\n${lines.values().join('\n')}\n    }\n"
    }.join() + "}\n", 'UTF-8')
}
project.addCompileSourceRoot(rSources.path)

// Robolectric reads the linked resources from here.
def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${merged.path}\nandroid_resource_apk=${apk.path}\nandroid_custom_package=br.com.oblarel.tv\n"
