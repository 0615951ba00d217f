/*
 * Adds Android helper tasks to a Gradle project for each application variant, plus one
 * project-wide task. For each variant it works out the package names and builds device tasks (run,
 * install-and-run, clear data, multi-device uninstall) that loop over every connected adb device
 * through bash pipelines. It also builds a Javadoc task. Once the variant's spoon test task is
 * added, it wires a ci task that chains clean, lint, uninstall, spoon and Javadoc in a fixed
 * order. When JENKINS_HOME is set, report copies into that directory are attached as finalizers.
 */
package uk.co.bradedex.gradle

import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.Copy
import org.gradle.api.tasks.Exec
import org.gradle.api.tasks.javadoc.Javadoc
import groovy.xml.Namespace

/**
 * Gradle plugin for Android projects.
 * 
 * The plugin will add the following tasks to every build variant:
 * 
 * - run${variant}: Run the variant on the connected devices
 * - installRun${variant}: Install and run the variant
 * - clearData${variant}: Clear the data of the variant on the connected devices
 * - uninstallMulti${variant}: Uninstall the variant build simultaneously from multiple devices 
 * - uninstallMulti${variant}Test: Uninstall the test variant build simultaneously from multiple devices
 * - ci${variant}: Set of tasks that are typically needed for the Continuous integration
 * - genJavadoc${variant}: Generate Javadoc for the project
 * - copyLintReport${variant}: Copy the lint report to ${JENKINS_HOME}/userContent/${JOB_NAME}/lint/${BUILD_NUMBER} (invoked after lint)
 * - copySpoonResult${variant}: Copy the spoon result to ${JENKINS_HOME}/userContent/${JOB_NAME}/spoon/${BUILD_NUMBER} (invoked after spoon)
 * - copyJavadoc${variant}: Copy the generated docs to ${JENKINS_HOME}/userContent/${JOB_NAME}/javadoc/${BUILD_NUMBER} (invoked after genJavadoc)
 * 
 * The plugin will add the following global tasks:
 * 
 * - showTodo: Show a list of TODO and FIXME
 * 
 */
class BradedexAndroidPlugin implements Plugin<Project> {

    /**
     * Path to adb tool
     */
    def adb = "${System.env.ANDROID_HOME}/platform-tools/adb"

    /**
     * Constants for grouping tasks
     */
    final def CI_TASKS_GROUP = "CI Continuous Integration"
    final def INSTALL_GROUP = "Install"
    /**
     * Group names shown in the Gradle task listing; the install-and-run group is declared
     * separately below.
     */
    final def DOCUMENTATION_GROUP = "Documentation"

    /**
     * Constants for installRun${variant}
     */
    final def INSTALL_RUN_GROUP = "Install Run"

    /**
     * Ran when the plugin is applied.
     */
    @Override
    void apply(Project project) {

        // Jenkins environment values, read once when the plugin is applied and captured by the
        // copy tasks below; each is null outside a Jenkins build.
        final def buildNumber = System.env.BUILD_NUMBER
        final def jenkinsProjectName = System.env.JOB_NAME
        final def jenkinsUrl = System.env.JENKINS_URL
        final def jenkinsHome = System.env.JENKINS_HOME

        // Registers the 'ci' extension; only its largeHeap flag is read later, when a variant's
        // spoon task appears.
        project.extensions.create('ci', CiExtension)

        // all() runs the closure for variants that already exist and for any added later, so every
        // application variant gets its own task set.
        project.android.applicationVariants.all { variant ->
            // Capitalizes only the first letter to form task names, e.g. "freeRelease" becomes
            // "FreeRelease", giving "runFreeRelease".
            def variantName = variant.name.substring(0, 1).toUpperCase() + variant.name.substring(1)
            def packageName = getPackageName(variant, project)

            //Run app task
            def runTask = project.tasks.create(
                    name: "run${variantName}",
                    description: "Run app for ${variantName} build",
                    group: INSTALL_RUN_GROUP) << {

                // Resolved at execution time because it reads the generated manifest under
                // buildDir, which exists only after the variant has been built.
                def activityName = getLauncherActivity(variant, project)
                // The pipeline skips the header line of "adb devices" with tail, keeps the serial
                // column with awk, then starts the launcher activity on each serial through xargs;
                // this uses the adb found on PATH, not the adb field. pipefail makes a failing
                // "adb devices" fail the pipeline.
                def command = [
                        'bash',
                        '-c',
                        "set -o pipefail; adb devices | tail -n +2 | awk '{print \$1}' " +
                                "| xargs -I {} adb -s {} shell am start -a " +
                                "android.intent.action.MAIN -n ${packageName}/${activityName}"
                ]
                // waitFor blocks until every device has been handled; standard output is printed,
                // and a non-zero exit fails the task with the error output.
                def proc = command.execute()
                proc.waitFor()
                println proc.in.text
                if (proc.exitValue() != 0) {
                    throw new GradleException("run${variantName} failed: ${proc.err.text}")
                }
            }

            //Install and run app task
            if (project.tasks.findByName("install${variantName}")) {
                // Created only when the Android plugin defined an install task for this variant.
                project.tasks.create(
                        name: "installRun${variantName}"
                ) {
                    description "Install and run app for ${variantName} build"
                    group INSTALL_RUN_GROUP
                    dependsOn "install${variantName}"
                    dependsOn runTask
                    // Without this ordering, Gradle could run the activity before the APK is
                    // installed, since both are only dependencies of this task.
                    runTask.mustRunAfter("install${variantName}")
                }
            }

            //Clear data task
            project.tasks.create(name: "clearData${variantName}", type: Exec) {
                description = "Clears the data on the connected device for the ${variantName} build"
                // Same device-listing pipeline as the run task, running "pm clear" with the
                // package name on each device.
                commandLine 'bash', '-c', "set -o pipefail; adb devices | tail -n +2 | awk '{print \$1}' " +
                        "| xargs -I {} adb -s {} shell pm clear ${packageName}"
            }

            //Uninstall from multiple devices
            // Both stay null when no package name can be resolved, in which case no uninstall task
            // is created for it.
            def uninstallTask = null
            def uninstallTestTask = null
            def taskUninstallName = "uninstallMulti${variantName}"
            def taskUninstallTestName = "uninstallMulti${variantName}Test"

            //App package
            if (packageName) {
                // Uses the adb under ANDROID_HOME from the adb field.
                uninstallTask = project.tasks.create(name: taskUninstallName, type: Exec) {
                    description = "Uninstall the ${variantName} build from mutiple devices at the same time"
                    group INSTALL_GROUP
                    commandLine 'bash', '-c', getUninstallMultiCommand(adb, packageName)
                }
            }

            //Test app package
            def testPackageName = getTestPackageName(variant, project)
            // The test package name has no build-type suffix applied, unlike the app package.
            if (testPackageName) {
                uninstallTestTask = project.tasks.create(name: taskUninstallTestName, type: Exec) {
                    description = "Uninstall the test build for the ${variantName} build from mutiple devices at the same time"
                    group INSTALL_GROUP
                    commandLine 'bash', '-c', getUninstallMultiCommand(adb, testPackageName)
                }
            }

            //Generate Javadoc
            def genDocsTask = project.tasks.create(
                    name: "genJavadoc${variantName}",
                    type: Javadoc) {
                description = "Generates Javadoc for ${variantName} build"
                group DOCUMENTATION_GROUP
                source = variant.javaCompile.source
                // android.jar for the compile SDK is added to the classpath so Javadoc can resolve
                // framework classes; this requires ANDROID_HOME to be set.
                ext.androidJar = "${System.env.ANDROID_HOME}/platforms/${project.android.compileSdkVersion}/android.jar"
                classpath = project.files(variant.javaCompile.classpath.files) + project.files(ext.androidJar)
            }

            //Define CI tasks for each variant
            project.tasks.whenTaskAdded { task ->
                // The spoon test task of this variant
                if (task.name.equals('spoon' + variantName + 'Test')) {

                    // This block runs only when a task named spoon<Variant>Test is added after
                    // this listener is registered, so without that task no copy tasks and no ci
                    // task exist for the variant.
                    def spoonTask = task
                    // Read when the spoon task is added, so the 'ci' settings must be configured
                    // before that point in the build script.
                    CiExtension ciConfig = project.ci

                    //Attach test reports copy to spoon
                    def spoonCopyTask = project.tasks.create(
                            name: "copySpoonResult${variantName}",
                            type: Copy) {
                        description = "Copy the spoon result for ${variantName} to a directory in JENKINS_HOME"
                        group CI_TASKS_GROUP
                        // For JOB_NAME "app" and BUILD_NUMBER 12 this gives
                        // userContent/app/spoon/12, and the printed link is JENKINS_URL followed
                        // by that path.
                        def spoonOutput = "userContent/${jenkinsProjectName}/spoon/${buildNumber}"
                        from("${project.buildDir}/spoon/${variant.dirName}")
                        into("${jenkinsHome}/${spoonOutput}")
                        include '**/*'
                        doLast {
                            println "See spoon output here: ${jenkinsUrl}${spoonOutput}/index.html"
                        }
                    }

                    //Attach lint report copy to lint${variant} task
                    def lintCopyTask = project.tasks.create(
                            name: "copyLintReport${variantName}",
                            type: Copy) {
                        description = "Copy the lint report for ${variantName} to a directory in JENKINS_HOME"
                        group CI_TASKS_GROUP
                        def lintOutput = "userContent/${jenkinsProjectName}/lint/${buildNumber}"
                        from("${project.buildDir}")
                        into("${jenkinsHome}/${lintOutput}")
                        // For variant "debug" these patterns match lint-results-debug.html and
                        // .xml at buildDir, plus files one level inside directories starting with
                        // lint-results-debug.
                        include "lint-results-${variant.name}*/*"
                        include "lint-results-${variant.name}*"
                        doLast {
                            println "See lint report here: ${jenkinsUrl}${lintOutput}/lint-results-${variant.name}.html"
                        }
                    }

                    //Attach copy of generated docs to genJavadoc${variant} task
                    def javadocsCopyTask = project.tasks.create(
                            name: "copyJavadoc${variantName}",
                            type: Copy) {
                        description = "Copy the generated javadocs for ${variantName} build to a directory in JENKINS_HOME"
                        group CI_TASKS_GROUP
                        def javadocOutput = "userContent/${jenkinsProjectName}/javadoc/${buildNumber}"
                        // Copies the Javadoc task's default output directory; no genJavadoc task
                        // sets a destination, so all variants write to this same directory.
                        from("${project.buildDir}/docs/javadoc")
                        into("${jenkinsHome}/${javadocOutput}")
                        include '**/*'
                        doLast {
                            println "See javadoc here: ${jenkinsUrl}${javadocOutput}/index.html"
                        }
                    }

                    //Set largeHeap=true in the manifest
                    def enableLargeHeapTask = project.tasks.create(
                            name: "enableLargeHeap${variantName}",
                            description: "Set largeHeap=true in the Manifest file for ${variantName} build",
                            group: CI_TASKS_GROUP) << {
                        // This only attaches an action to processManifest, so it has an effect
                        // only if processManifest runs after this task in the same build.
                        enableLargeHeap(variant, project)
                    }

                    // An uninstall task that was not created (no package name) is left out.
                    project.tasks.create(name: "ci${variantName}") {
                        description = "Continuous integration task for ${variantName} build"
                        group CI_TASKS_GROUP
                        dependsOn 'clean'
                        dependsOn "lint${variantName}"
                        dependsOn uninstallTask ?: []
                        dependsOn uninstallTestTask ?: []
                        dependsOn spoonTask
                        dependsOn genDocsTask

                        // Fixed order: lint and uninstalls before spoon, then Javadoc after spoon;
                        // mustRunAfter orders tasks without adding them to the graph.
                        spoonTask.mustRunAfter uninstallTask ?: []
                        spoonTask.mustRunAfter uninstallTestTask ?: []
                        spoonTask.mustRunAfter "lint${variantName}"
                        genDocsTask.mustRunAfter spoonTask

                        // If we need to use a large heap for the spoon tests do it before spoon runs
                        if (ciConfig.largeHeap) {
                            dependsOn enableLargeHeapTask
                            spoonTask.mustRunAfter enableLargeHeapTask
                        }

                        // Attach the copy report tasks if Jenkins
                        if (jenkinsHome) {
                            // finalizedBy makes each copy run after its source task even if that
                            // task fails, so reports from failed runs are still published.
                            spoonTask.finalizedBy spoonCopyTask
                            genDocsTask.finalizedBy javadocsCopyTask
                            project.tasks["lint${variantName}"].finalizedBy lintCopyTask
                        }
                    }
                }
            }
        }

        //Show TODO and FIXME
        project.tasks.create(name: 'showTodo', type: Exec) {
            description = 'Show list of TODO and FIXME'
            commandLine 'bash', '-c', 'git grep -e TODO -e FIXME -- `git ls-files`'
        }
    }

    /**
     * Modifies the generated manifest file to have largeHeap=true
     *
     * @param variant
     * @param project
     */
    def enableLargeHeap(variant, project) {
        // The patched manifests are written to a separate directory, so the generated manifests
        // are left unchanged.
        def newManifestPath = "${project.buildDir}/largeHeapManifests"
        variant.processManifest.doLast {
            // Copy the updated manifest to a new location
            project.copy {
                from "${project.buildDir}/manifests"
                into newManifestPath
                include "${variant.dirName}/AndroidManifest.xml"
                // android:largeHeap="false" is replaced; a manifest without that attribute gets it
                // on its application element below.
                filter { String line -> line.replaceAll('android:largeHeap="false"', 'android:largeHeap="true"') }
            }
            def newManifest = project.file("${newManifestPath}/${variant.dirName}/AndroidManifest.xml")
            if (!newManifest.text.contains('android:largeHeap=')) {
                newManifest.text = newManifest.text.replaceFirst('<application', '<application android:largeHeap="true"')
            }

            // Modify the manifest file used by the processResources task
            variant.processResources.manifestFile = newManifest
        }
    }

    /**
     * Returns the package name for the given build variant
     * @param variant
     * @param project
     * @return package name
     */
    def getPackageName(variant, project) {
        // Check if exists in default configuration
        def packageName = project.android.defaultConfig.packageName
        // Check if exists in flavor configuration
        if (variant.productFlavors.size() > 0) {
            // Only the first product flavor is consulted; a flavor package name overrides the
            // default one.
            def packageNameFlavor = variant.productFlavors.get(0).packageName
            if (packageNameFlavor) {
                packageName = packageNameFlavor
            }
        }
        //Check if exists suffix
        def suffix = variant.buildType.packageNameSuffix
        // The suffix is skipped when it is null, empty or the literal text "null"; e.g.
        // "com.example" with ".debug" becomes "com.example.debug".
        if (packageName && suffix != null && !suffix.isEmpty() && suffix != "null") {
            packageName += suffix
        }
        // May be null when neither the default config nor the first flavor sets a package name.
        return packageName
    }

    /**
     * Returns the test package name for the given build variant
     * @param variant
     * @param project
     * @return package name
     */
    def getTestPackageName(variant, project) {
        // Check if exists in default configuration
        def testPackageName = project.android.defaultConfig.testPackageName
        // Check if exists in flavor configuration
        if (variant.productFlavors.size() > 0) {
            // Same precedence as the app package: the first flavor overrides the default config.
            def testPackageNameFlavor = variant.productFlavors.get(0).testPackageName
            if (testPackageNameFlavor) {
                testPackageName = testPackageNameFlavor
            }
        }
        return testPackageName
    }

    /**
     * Returns the uninstall command for multiple devices
     * @param adbPath
     * @param packageName
     */
    def getUninstallMultiCommand(adbPath, packageName) {
        // For adbPath "/sdk/platform-tools/adb" and package "com.example", each listed device
        // serial gets "/sdk/platform-tools/adb -s SERIAL uninstall com.example".
        return "${adbPath} devices | tail -n +2 | awk '{print \$1}' " +
                "| xargs -I {} ${adbPath} -s {} uninstall ${packageName}"
    }

    /**
     * Returns the name of the launcher activity
     * @param variant
     * @param project
     * @return name of the launcher activity
     */
    String getLauncherActivity(variant, project) {
        // The namespace lets attribute lookups match android:name.
        def android = new Namespace("http://schemas.android.com/apk/res/android", "android")
        def manifest = new XmlParser().parse(
                "${project.buildDir}/manifests/${variant.dirName}/AndroidManifest.xml")

        def activityName = null
        manifest.application.activity.each { activity ->
            activity.'intent-filter'.findAll {
                // Only the first action of each intent-filter is checked, and the filter must have
                // the launcher category; findAll is used here only to visit each filter.
                if (!activityName && it.action[0].attribute(android.name) == "android.intent.action.MAIN" &&
                        it.category.any { it.attribute(android.name) == "android.intent.category.LAUNCHER" }) {
                    activityName = activity.attribute(android.name)
                }
            }
        }
        // When several activities declare a MAIN action with the launcher category, the first one
        // in manifest order wins; the result is null if none matches.
        return activityName
    }
}
