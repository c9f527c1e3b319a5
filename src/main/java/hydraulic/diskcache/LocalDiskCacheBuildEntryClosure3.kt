package hydraulic.diskcache

import java.nio.file.Path

internal class LocalDiskCacheBuildEntryClosure3(private val hashedKey: String, private val elapsedSecs: Double, private val cacheDirectory: Path):(  )->String {
	override fun invoke(): String {
		return "\u2714\ufe0e Cache build for $hashedKey took ${elapsedSecs} seconds: $cacheDirectory"
	}
}
