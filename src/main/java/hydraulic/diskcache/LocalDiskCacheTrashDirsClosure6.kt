package hydraulic.diskcache

import kotlin.io.NoSuchFileException

internal class LocalDiskCacheTrashDirsClosure6(private val e: NoSuchFileException):(  )->String {
	override fun invoke(): String {
		return "Path not found whilst trashing (probably already trashed in parallel): ${e.message}"
	}
}
