/*
 * Gathers signs of a rooted device into a RootDetector. The private Checks object queries Google
 * services availability, the Crashlytics root check, the build tags, known su paths, a run of
 * `which su` and installed packages, and stores each result through chained setters on a fresh
 * instance. isRooted is true when any one of the four findings is present, and detectionSummary
 * and toString report those findings in the same fixed order. detect is the entry point. When
 * debugging is enabled and the config's simulate-vulnerable-device flag is on, scan forces
 * findings instead of reading them.
 */
package utils

import android.os.Build
import com.google.firebase.crashlytics.internal.common.CommonUtils
import app.config.AppServices
import gcm.GcmRegistration
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.stream.Collectors
import app.shared.persistent.AppConfig
import text.CoreUtils

/**
 * With the default arguments an instance reports no findings; scan starts from that state and
 * fills it in.
 */
class RootDetector(
    isCrashlyticsRooted: Boolean = false,
    rootedPackages: String? = null,
    suBinaries: String? = null,
    buildProperties: String? = null,
    isGoogleServicesAvailable: Boolean = false, // assume "not available" until proven otherwise
) {
    private object Checks {
        val suBinaryPaths = arrayOf(
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/su/bin/su"
        )
        /**
         * The array form runs the which binary with su as its argument, without a shell.
         */
        val suWhichCommand = arrayOf("/system/xbin/which", "su")
        val testKeysTag: String = "test-keys"

        /**
         * Some names occur in more than one list; findInstalledRootApps merges the lists into a
         * linked set, which drops repeats and keeps first-seen order.
         */
        val superuserPackages = listOf(
            "com.noshufou.android.su",
            "com.noshufou.android.su.elite",
            "eu.chainfire.supersu",
            "com.koushikdutta.superuser",
            "com.thirdparty.superuser",
            "com.yellowes.su",
            "com.zachspong.temprootremovejb",
            "com.ramdroid.appquarantine",
            "eu.chainfire.supersu"
        )
        val rootAppPackages = listOf(
            "com.koushikdutta.rommanager",
            "com.koushikdutta.rommanager.license",
            "com.dimonvideo.luckypatcher",
            "com.chelpus.lackypatch",
            "com.ramdroid.appquarantine",
            "com.ramdroid.appquarantinepro"
        )
        val rootManagerPackages = listOf(
            "com.koushikdutta.rommanager",
            "com.koushikdutta.rommanager.license",
            "com.dimonvideo.luckypatcher",
            "com.chelpus.lackypatch",
            "com.ramdroid.appquarantine",
            "com.ramdroid.appquarantinepro"
        )

        /**
         * Run the various checks for root.
         * @param deviceInfo the device's info
         * @return result of root check
         */
        fun scan(deviceInfo: DebugSettings): RootDetector {
            // apply runs each step on the new instance in order, so a later setter overwrites an
            // earlier one.
            return RootDetector().apply {
                setGoogleServicesAvailable(GcmRegistration.checkAvailability())

                // Disregard root check results when explicitly simulating a vulnerable device via app config.
                val isRootedCheckSkipped = isRootCheckSkipped(deviceInfo)

                // The Crashlytics check runs only when Google services are available; otherwise
                // isCrashlyticsRooted stays false, even when simulating.
                if (isGoogleServicesAvailable) {
                    setCrashlyticsRooted(isRootedCheckSkipped || CommonUtils.isRooted())
                }

                setBuildProperties(findTestKeysTag())
                // Misses are dropped by listOfNotNull. Example: if /sbin/su exists and which
                // prints a line, this gives "/sbin/su,/system/xbin/which;su".
                setSuBinaries(listOfNotNull(findSuBinary(), runSuCommand()).joinToString(","))

                // When simulating, suBinaries is overwritten with a non-empty value so that
                // isRooted holds, and the package scan is skipped, which leaves rootedPackages
                // null.
                if (isRootedCheckSkipped) {
                    setSuBinaries(superuserPackages[0])
                } else {
                    setRootedPackages(findInstalledRootApps(deviceInfo))
                }
            }
        }

        /**
         * Returns the tag constant itself, not the whole tag string; it is null when Build.TAGS is
         * null or lacks the tag.
         */
        fun findTestKeysTag(): String? = Build.TAGS?.takeIf { it.contains(testKeysTag) }?.run { testKeysTag }

        fun findSuBinary(): String? {
            // Stops at the first path that exists, so at most one path is reported.
            return suBinaryPaths.find { File(it).exists() }
        }

        fun runSuCommand(): String? {
            var process: Process? = null
            var returnValue: String? = null
            var `in`: BufferedReader? = null
            try {
                process = Runtime.getRuntime().exec(suWhichCommand)
                `in` = BufferedReader(InputStreamReader(process!!.inputStream))
                // Any output line counts as found, and the result is the joined command rather
                // than the printed path.
                if (`in`!!.readLine() != null) returnValue = suWhichCommand.joinToString(";")
            } catch (e: Throwable) {
                // no-op
            } finally {
                // Runs even after an error, so the reader is closed and the process ended on every
                // path.
                `in`?.close()
                process?.destroy()
            }
            return returnValue
        }

        fun findInstalledRootApps(deviceInfo: DebugSettings): String? {
            val allList = linkedSetOf<String>()
            allList.addAll(superuserPackages)
            allList.addAll(rootAppPackages)
            allList.addAll(rootManagerPackages)

            // Installed names are joined with ";" in set order; if nothing is installed, the
            // joined result has no names.
            return allList
                .stream()
                .filter { deviceInfo.isPackageInstalled(it) }
                .collect(Collectors.joining(";"))
        }

        /**
         * Both conditions are needed; release settings alone never skip the scan.
         */
        fun isRootCheckSkipped(deviceInfo: DebugSettings): Boolean =
            deviceInfo.isDebugEnabled() && AppConfig.instance.getSimulateVulnerableDevice()
    }

    var isCrashlyticsRooted: Boolean = isCrashlyticsRooted
        /**
         * Only the chained setters below can change these fields.
         */
        private set

    var rootedPackages: String? = rootedPackages
        private set

    var suBinaries: String? = suBinaries
        private set

    var buildProperties: String? = buildProperties
        private set

    var isGoogleServicesAvailable: Boolean = isGoogleServicesAvailable
        private set

    /**
     * Each finding counts on its own, so one non-empty field is enough.
     */
    val isRooted: Boolean
        get() = isCrashlyticsRooted || CoreUtils.isNotEmpty(rootedPackages) || CoreUtils.isNotEmpty(suBinaries) || CoreUtils.isNotEmpty(buildProperties)

    /** Short summary of the detected checks, or null when nothing was detected. */
    val detectionSummary: String?
        get() = if (!this.isRooted) null else ArrayList<String>().run {
            // Labels follow a fixed order. Example: a Crashlytics hit plus su binaries gives
            // "crsh,su".
            if (isCrashlyticsRooted) add("crsh")
            if (CoreUtils.isNotEmpty(rootedPackages)) add("apk")
            if (CoreUtils.isNotEmpty(suBinaries)) add("su")
            if (CoreUtils.isNotEmpty(buildProperties)) add("prop")
            this.stream().collect(Collectors.joining(","))
        }

    override fun toString(): String {
        // Example: a clean device without services gives "NO vulnerability detected(No Google
        // services available)". For a rooted device each finding is followed by a comma, including
        // the last one.
        val result = StringBuilder(if (this.isRooted) "detected vulnerability" else "NO vulnerability detected")
        if (!this.isGoogleServicesAvailable) {
            result.append("(No Google services available)")
        }
        if (this.isRooted) {
            result.append(":")
            if (isCrashlyticsRooted) result.append("CrashlyticsRooted").append(",")
            if (CoreUtils.isNotEmpty(rootedPackages)) result.append("Rooted packages detected($rootedPackages)")
                .append(",")
            if (CoreUtils.isNotEmpty(suBinaries)) result.append("SU binaries detected($suBinaries)").append(",")
            if (CoreUtils.isNotEmpty(buildProperties)) result.append("Build properties detected ($buildProperties)")
                .append(",")
        }
        return result.toString()
    }

    /**
     * Add crashlytics result.
     * @param isRooted crashlytics is rooted
     * @return builder
     */
    fun setCrashlyticsRooted(isRooted: Boolean): RootDetector {
        // Each setter except setGoogleServicesAvailable returns this, so calls can be chained.
        this.isCrashlyticsRooted = isRooted
        return this
    }

    /**
     * Add list of rooted packages.
     * @param packages rooted packages
     * @return builder
     */
    fun setRootedPackages(packages: String?): RootDetector {
        this.rootedPackages = packages
        return this
    }

    /**
     * Add list of SU binaries.
     * @param binaries SU binaries
     * @return builder
     */
    fun setSuBinaries(binaries: String?): RootDetector {
        this.suBinaries = binaries
        return this
    }

    /**
     * Add string about build properties.
     * @param properties build properties
     * @return builder
     */
    fun setBuildProperties(properties: String?): RootDetector {
        this.buildProperties = properties
        return this
    }

    /**
     * Add bool indicating if Google services are available on this device.
     * @param isAvailable google services availability
     */
    fun setGoogleServicesAvailable(isAvailable: Boolean) {
        // This returns nothing, so it cannot be chained and scan calls it as a separate statement.
        this.isGoogleServicesAvailable = isAvailable
    }

    /**
     * detect is the only public way to run the checks, because Checks is private.
     */
    companion object {
        /**
         * Detect if device is rooted or not.
         *
         * Google Play Services should be available to detect rooted state via Crashlytics method
         * Otherwise result of check with no packages/su-binaries is used.
         *
         * @return the result of the root checks
         */
        @JvmStatic
        fun detect(deviceInfo: DebugSettings): RootDetector = Checks.scan(deviceInfo)
    }
}
