package hydraulic.diskcache

internal class LocalDiskCacheDeleteEntryClosure(private val hashedKey: String):(  )->String {
	override fun invoke(): String {
		return "Moving pre-existing entry out of the way due to a forced miss: $hashedKey"
	}
}
