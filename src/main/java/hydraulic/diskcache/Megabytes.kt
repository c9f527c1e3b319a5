/*
 * Formats a byte count as a megabyte or gigabyte string for messages.
 */
package hydraulic.diskcache

@JvmInline
value class Megabytes(val bytes:Long) {
	override fun toString():String {
		// Strictly greater: exactly 1024³ bytes prints as "1024.00 MB".
		return if (bytes > 1024 * 1024 * 1024) String.format("%.1f GB", (bytes / 1024.0 / 1024.0 / 1024.0))
		else String.format("%.2f MB", (bytes / 1024.0 / 1024.0))
	}
}
