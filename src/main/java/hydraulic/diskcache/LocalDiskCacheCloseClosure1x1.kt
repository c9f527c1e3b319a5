package hydraulic.diskcache

internal class LocalDiskCacheCloseClosure1x1(private val delta: Long):(  )->String {
	override fun invoke(): String {
		return "Disk cache changed in size (excluding hard links) by ${Megabytes(delta)}"
	}
}
