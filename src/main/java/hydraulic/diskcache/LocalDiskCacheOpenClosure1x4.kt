package hydraulic.diskcache

internal class LocalDiskCacheOpenClosure1x4(private val currentSizeInBytes: Long):(  )->String {
	override fun invoke(): String {
		return "Disk cache is using ${Megabytes(currentSizeInBytes)}."
	}
}
