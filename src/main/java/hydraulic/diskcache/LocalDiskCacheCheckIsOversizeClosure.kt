package hydraulic.diskcache

internal class LocalDiskCacheCheckIsOversizeClosure(private val usableSpace: Long,private val cache: LocalDiskCache):(  )->String {
	override fun invoke(): String {
		return "Free disk space (${Megabytes(usableSpace)}) is lower than the configured threshold (${Megabytes(cache.configuration.minFreeDiskSpace)}), cleaning the cache…"
	}
}
