package hydraulic.diskcache

import java.util.concurrent.atomic.AtomicReference

internal class LocalDiskCacheTrashToFreeUpDiskSpaceClosure4(
		private val iterationCount: AtomicReference<Int?>,
		private val needToFree: Long,
		private val reason: LocalDiskCache.SizeStatus
):(  )->String {
	override fun invoke(): String {
		return if ((iterationCount.get() ?: 0) > 1) {
			"Didn't free up enough space (probably hard links or something" + " else is filling disk); still need to free " + Megabytes(needToFree) + ", trying again."
		} else {
			"$reason: Need to free ${Megabytes(needToFree)}, attempting to free up disk space."
		}
	}
}
