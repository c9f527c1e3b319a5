package hydraulic.diskcache

internal class LocalDiskCacheSynchronizedBuildClosure2(private val info: LocalDiskCache.DerivedKeyInfo):(  )->String {
	override fun invoke(): String {
		return "\u2716\ufe0e Cache miss for ${info.hashedKey} [${info.keyFirstLine}]"
	}
}
