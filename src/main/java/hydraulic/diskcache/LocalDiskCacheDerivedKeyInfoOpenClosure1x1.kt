package hydraulic.diskcache

import java.nio.file.Path

internal class LocalDiskCacheDerivedKeyInfoOpenClosure1x1(
		private val typeForLog: String,
		private val info: LocalDiskCache.DerivedKeyInfo,
		private val dir: Path
) : () -> String {
	override fun invoke() = "\u2714\ufe0e Cache $typeForLog: ${info.hashedKey} [${info.keyFirstLine}] >> $dir"
}
