package hydraulic.diskcache

import java.nio.file.Path
import java.util.HashSet

internal class LocalDiskCacheTrashToFreeUpDiskSpaceClosure9(
		private val usableSpaceAfterGivingUp: Long,
		private val cache: LocalDiskCache,
		private val openedDirs: HashSet<Path>
):(  )->String {
	override fun invoke(): String {
		return String.format("Running low on disk space: %s left on disk, required free space is %s.", Megabytes(usableSpaceAfterGivingUp), Megabytes(cache.configuration.minFreeDiskSpace), openedDirs.size)
	}
}
