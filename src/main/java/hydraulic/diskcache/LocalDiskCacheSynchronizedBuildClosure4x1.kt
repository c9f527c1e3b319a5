package hydraulic.diskcache

internal class LocalDiskCacheSynchronizedBuildClosure4x1(private val info: LocalDiskCache.DerivedKeyInfo):(  )->String {
	override fun invoke(): String {
		return "Waiting for another thread to calculate ${info.hashedKey}"
	}
}
