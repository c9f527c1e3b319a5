package hydraulic.diskcache

import hydraulic.kotlin.utils.text.joinToLines
import java.nio.file.Path
import java.util.Date
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicReference

internal class LocalDiskCacheTrashToFreeUpDiskSpaceClosure5(
		private val toDelete: LinkedList<Triple<Path, Long, String>>,
		private val reason: LocalDiskCache.SizeStatus,
		private val collectedSize: AtomicReference<Long?>,
		private val cache: LocalDiskCache
):(  )->String {
	override fun invoke(): String {
		val formatted = toDelete.joinToLines { (path, size, hashedKey) ->
			"• ${path.fileName} $hashedKey [${Megabytes(size)}] last access @ ${Date(cache.getLastAccessTime(path).toEpochMilli())}"
		}

		return if (reason == LocalDiskCache.SizeStatus.CACHE_TOO_BIG) {
			"Clearing ${Megabytes(collectedSize.get() ?: 0L)} of cached task" +
					" output to shrink cache below limit (${Megabytes(cache.configuration.maxSize)}):\n$formatted"
		} else {
			"Clearing ${Megabytes(collectedSize.get() ?: 0L)} of cached task" +
					" output to increase available disk space above limit" +
					" (${Megabytes(cache.configuration.minFreeDiskSpace)}):\n$formatted"
		}
	}
}
