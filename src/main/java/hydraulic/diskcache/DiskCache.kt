package hydraulic.diskcache

import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.TimeoutException
import java.util.function.Consumer

interface DiskCache : AutoCloseable {

	/**
	 * Entries are AutoCloseable; close each one returned by lookup, get or edit.
	 */
	interface OpenedEntry : AutoCloseable {
		val directory: Path
		val hashedKey: String
		val sizeInBytes: Long
	}

	fun has(key: String): Boolean

	/**
	 * Returns an existing cache entry, or null if not present in cache.
	 *
	 * Remember to [OpenedEntry.close] the returned entry when you're done with it.
	 */
	fun lookup(key: String): OpenedEntry?

	/**
	 * Gets an existing cache entry, or calls [block] to create one and insert it into the cache.
	 */
	fun get(key: String, rerun: Boolean = false, block: Consumer<Path>): OpenedEntry

	/**
	 * Inserts a fresh entry into the cache.
	 */
	fun edit(key: String, reset: Boolean = false, block: Consumer<Path>): OpenedEntry

	fun size(key: String): Long?

	fun open(): LocalDiskCache = open(Duration.ofSeconds(5))

	@Throws(TimeoutException::class, CacheNoLongerFitsException::class)
	fun open(timeout: Duration): LocalDiskCache

	fun clean()

	override fun close()

	/**
	 * Sizes are rendered through Megabytes, so byte counts appear as MB or GB in the message.
	 */
	class CacheNoLongerFitsException(minRequired: Long, maxAllowed: Long, currentTotalSize: Long, usableSpace: Long) :
			Exception(
					"The disk cache is exceeding its size limits: " +
							"configured to require at least ${Megabytes(minRequired)} free on disk " +
							"(have ${Megabytes(usableSpace)})" +
							" and the cache is not allowed to get larger than ${Megabytes(maxAllowed)}" +
							" (is currently ${Megabytes(currentTotalSize)})."
			)
}
