package hydraulic.diskcache

internal class LocalDiskCacheSynchronizedBuildClosure4x2(private val info: LocalDiskCache.DerivedKeyInfo):(  )->String {
	override fun invoke(): String {
		return "Another thread has finished calculating ${info.hashedKey}, proceeding"
	}
}
