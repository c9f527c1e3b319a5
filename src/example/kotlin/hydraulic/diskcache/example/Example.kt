/*
 * A picocli command that opens the disk cache in DIRECTORY and, for each KEY=TEXT argument, gets
 * the entry, writing TEXT into value.txt only when the cache has to build it. It then prints
 * whether each entry was built or cached, along with the entry's directory and size, and finally
 * the cache's total size.
 */
package hydraulic.diskcache.example

import hydraulic.diskcache.LocalDiskCache
import hydraulic.diskcache.Megabytes
import java.nio.file.Path
import java.util.concurrent.Callable
import kotlin.io.path.div
import kotlin.io.path.writeText
import kotlin.system.exitProcess
import picocli.CommandLine
import picocli.CommandLine.Command
import picocli.CommandLine.Mixin
import picocli.CommandLine.Parameters

/** An example caller of the library: a command that keeps each TEXT in the disk cache under its KEY. */
@Command(name = "example", description = ["Gets each KEY from the disk cache in DIRECTORY, building it from TEXT when missing."])
class Example : Callable<Int> {
    /**
     * The mixin adds the cache's own options, such as --cache-limit, to this command.
     */
    @Mixin
    var configuration = LocalDiskCache.Configuration()

    @Parameters(index = "0", paramLabel = "DIRECTORY")
    lateinit var directory: Path

    @Parameters(index = "1..*", arity = "1..*", paramLabel = "KEY=TEXT")
    lateinit var entries: Map<String, String>

    override fun call(): Int {
        LocalDiskCache(directory, configuration).open().use { cache ->
            for ((key, text) in entries) {
                // This stays false when get finds the entry already cached and never runs the
                // block.
                var built = false
                cache.get(key) {
                    (it / "value.txt").writeText(text)
                    built = true
                }.use { entry ->
                    println("$key ${if (built) "built" else "cached"} ${entry.directory} ${Megabytes(entry.sizeInBytes)}")
                }
            }
            println("Cache total size: ${Megabytes(cache.currentTotalSize)}")
        }
        return 0
    }
}

fun main(args: Array<String>) {
    val exitCode = CommandLine(Example()).execute(*args)
    // A zero code lets main return normally.
    if (exitCode != 0) exitProcess(exitCode)
}
