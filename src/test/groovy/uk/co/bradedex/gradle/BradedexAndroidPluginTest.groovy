/*
 * Runs the example build in two external gradle processes, once per class, and keeps their output
 * and files in static fields that every test reads. The first run has Jenkins variables set and
 * builds ciFreeDebug; the second has none and chains the single-purpose tasks. Both runs point
 * ANDROID_HOME and PATH at the stubs folder and ADB_DEVICES at a temporary devices folder. The
 * tests then check the saved output, the files under the temporary folders and the per-device log
 * lines.
 */
package uk.co.bradedex.gradle

import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.*

/**
 * Builds the example with Debian's gradle through the built plugin jar and the stand-ins in stubs/.
 */
class BradedexAndroidPluginTest {

    // Canonical, so the paths put into environment variables and generated build scripts are
    // absolute.
    static final File ROOT = new File('.').canonicalFile
    static final File EXAMPLE = new File(ROOT, 'example')
    static final String APP = 'uk.co.bradedex.example'
    static final String ACTIVITY = 'uk.co.bradedex.example.MainActivity'

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder()

    // Each subfolder of devices is named like an emulator; tests read its log file and check for
    // apk files in it.
    static File devices, jenkins
    static String ciOutput, ciManifest, spoonIndex, jobsOutput

    @BeforeClass
    static void buildExample() {
        devices = tmp.newFolder('devices')
        jenkins = tmp.newFolder('jenkins')
        // Empty test apks exist before the ci run, so uninstalling the test package has files to
        // remove.
        ['emulator-5554', 'emulator-5556'].each { new File(devices, "$it/${APP}.test.apk").with { parentFile.mkdirs(); text = '' } }

        // JOB_NAME 'app' and BUILD_NUMBER '7' produce the userContent/app/<report>/7 paths checked
        // by ciCopiesTheReportsIntoJenkinsHomeAndPrintsTheLinks.
        ciOutput = gradle(EXAMPLE, [JENKINS_HOME: jenkins.path, JOB_NAME: 'app', BUILD_NUMBER: '7',
                                    JENKINS_URL: 'http://jenkins/'], 'ciFreeDebug')
        ciManifest = new File(EXAMPLE, 'build/res/free/debug/AndroidManifest.xml').text
        spoonIndex = new File(EXAMPLE, 'build/spoon/free/debug/index.html').text
        // The ci run removed the test apks, so they are recreated for uninstallMultiFreeDebugTest
        // in the second run.
        devices.eachDir { new File(it, "${APP}.test.apk").text = '' }

        // One invocation runs all tasks in order, so in each device log installRunPaidDebug's
        // start line comes before clearDataPaidDebug's clear line.
        jobsOutput = gradle(EXAMPLE, [:], 'clean', 'processPaidReleaseManifest', 'runPaidRelease',
                'installRunPaidDebug', 'clearDataPaidDebug', 'uninstallMultiPaidDebug',
                'uninstallMultiFreeDebugTest', 'genJavadocFreeDebug', 'showTodo')
    }

    static String gradle(File dir, Map jenkinsEnv, String... tasks) {
        def builder = new ProcessBuilder(['gradle', '--no-daemon'] + tasks.toList()).directory(dir).redirectErrorStream(true)
        def env = builder.environment()
        // Inherited Jenkins variables are dropped, so an empty map means a build with no Jenkins
        // settings.
        env.keySet().removeAll { it.startsWith('JENKINS_') || it in ['JOB_NAME', 'BUILD_NUMBER'] }
        env.putAll(jenkinsEnv)
        // toString turns the GString into a String before it is stored in the environment map.
        env.ANDROID_HOME = "$ROOT/stubs".toString()
        env.PATH = "$ROOT/stubs/platform-tools:${env.PATH}".toString()
        env.ADB_DEVICES = devices.path
        def process = builder.start()
        // The output is read to the end before waitFor, and the build fails the assertion with its
        // whole output as the message.
        def output = process.inputStream.text
        assertEquals(output, 0, process.waitFor())
        return output
    }

    static List<String> log(String device) {
        new File(devices, "$device/log").readLines()
    }

    @Test
    void installRunInstallsThenStartsTheLauncherActivityOnEveryDeviceWithFlavorPackageAndSuffix() {
        ['emulator-5554', 'emulator-5556'].each {
            // Index 0 is the first log line, written by installRunPaidDebug.
            assertEquals("start ${APP}.paid.debug/$ACTIVITY".toString(), log(it)[0])
        }
    }

    @Test
    void runPrintsTheFailureWhereTheAppIsNotInstalled() {
        assertTrue(jobsOutput.contains("Error: Activity class {${APP}.paid/$ACTIVITY} does not exist."))
    }

    @Test
    void clearDataClearsTheAppOnEveryDevice() {
        // Index 1 is the clear line, written after the start line.
        ['emulator-5554', 'emulator-5556'].each { assertEquals("clear ${APP}.paid.debug".toString(), log(it)[1]) }
    }

    @Test
    void uninstallMultiRemovesTheAppFromEveryDevice() {
        devices.eachDir { assertFalse(new File(it, "${APP}.paid.debug.apk").exists()) }
    }

    @Test
    void uninstallMultiTestRemovesTheTestPackageWithoutSuffix() {
        devices.eachDir { assertFalse(new File(it, "${APP}.test.apk").exists()) }
    }

    @Test
    void genJavadocDocumentsTheVariantSources() {
        assertTrue(new File(EXAMPLE, 'build/docs/javadoc/uk/co/bradedex/example/MainActivity.html').text.contains('greeting'))
    }

    @Test
    void showTodoListsTheTodoLine() {
        assertTrue(jobsOutput.contains('MainActivity.java:        // TODO: greet the user by name'))
    }

    @Test
    void ciEnablesLargeHeapAndRunsSpoonAfterLintAndUninstallsAndJavadocAfterSpoon() {
        assertTrue(ciManifest.contains('android:largeHeap="true"'))
        assertTrue(spoonIndex.contains("emulator-5554: package:${APP}.debug"))
        // Task lines start with ':'; taking the first word drops suffixes such as SKIPPED or
        // UP-TO-DATE.
        def order = ciOutput.readLines().findAll { it.startsWith(':') }.collect { it.split(' ')[0] }
        def spoon = order.indexOf(':spoonFreeDebugTest')
        // A missing task gives index -1, which is outside 0..<spoon, so the assertion fails.
        [':clean', ':lintFreeDebug', ':uninstallMultiFreeDebug', ':uninstallMultiFreeDebugTest',
         ':enableLargeHeapFreeDebug'].each { assertTrue(it, order.indexOf(it) in 0..<spoon) }
        assertTrue(order.indexOf(':genJavadocFreeDebug') > spoon)
    }

    @Test
    void ciCopiesTheReportsIntoJenkinsHomeAndPrintsTheLinks() {
        ['spoon/7/index.html', 'lint/7/lint-results-freeDebug.html', 'javadoc/7/index.html'].each {
            assertTrue(it, new File(jenkins, "userContent/app/$it").isFile())
            assertTrue(ciOutput.contains("here: http://jenkins/userContent/app/$it"))
        }
    }

    @Test
    void copyTasksAreNotAttachedWithoutJenkinsHome() {
        assertFalse(jobsOutput.contains(':copyJavadocFreeDebug'))
    }

    @Test
    void noTestUninstallWithoutTestPackageNameAndCiStillConfigures() {
        def dir = tmp.newFolder('noTestPackage')
        // The project has no test package name, so no test uninstall task should be created.
        new File(dir, 'build.gradle').text = """
            buildscript { dependencies { classpath fileTree(dir: '$ROOT/target', include: '*.jar') } }
            apply from: '$ROOT/stubs/android.gradle'
            apply plugin: 'bradedex-android'
            apply from: '$ROOT/stubs/spoon.gradle'
            android { defaultConfig { packageName 'a.b' }; buildTypes { debug {} } }
        """
        // -m runs a dry run that lists the tasks as SKIPPED without running them.
        def output = gradle(dir, [:], '-m', 'ciDebug')
        assertTrue(output.contains(':uninstallMultiDebug SKIPPED'))
        assertFalse(output.contains('uninstallMultiDebugTest'))
    }
}
