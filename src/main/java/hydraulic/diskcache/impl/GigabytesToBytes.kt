/*
 * Picocli option converter that turns a positive, possibly fractional gigabyte count into bytes.
 */
package hydraulic.diskcache.impl

import picocli.CommandLine

class GigabytesToBytes : CommandLine.ITypeConverter<Long> {
    override fun convert(arg: String): Long {
        val gigabytes = arg.toDouble().also {
            // Zero, negative and NaN fail here with IllegalArgumentException.
            require(it > 0)
        }
        // Binary gigabytes: 1.5 gives 1610612736 bytes, with any fractional byte truncated.
        return (gigabytes * 1024 * 1024 * 1024).toLong()
    }
}
