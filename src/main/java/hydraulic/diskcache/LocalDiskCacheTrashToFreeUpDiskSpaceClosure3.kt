package hydraulic.diskcache

import java.nio.file.Path
import java.util.HashSet

internal class LocalDiskCacheTrashToFreeUpDiskSpaceClosure3(private val openedDirs: HashSet<Path>):(  )->String {
	override fun invoke(): String {
		return "Opened directories: ${openedDirs.joinToString { it.parent.fileName.toString() }}"
	}
}
