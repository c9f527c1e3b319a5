package hydraulic.diskcache

internal object LocalDiskCacheCloseClosure1x2:(  )->String {
	override fun invoke(): String {
		return "Disk cache is closed."
	}
}
