/*
 * Detects Windows from the prefix of the os.name system property.
 */
package hydraulic.utils.os

object CurrentOperatingSystem {
    fun isRunningOnWindows(): Boolean = System.getProperty("os.name").startsWith("Windows")
}
