package hydraulic.diskcache

import org.tinylog.Supplier

class LocalDiskCacheLoadCacheTotalSizeInlinedTraceElapsedClosure<T>(private val msg:String):Supplier<Any?> {
	override fun get(): Any? {
		return msg
	}
}
