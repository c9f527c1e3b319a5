package hydraulic.shell

import java.nio.file.LinkOption
import java.nio.file.Path
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.PathWalkOption
import kotlin.io.path.deleteRecursively
import kotlin.io.path.fileSize
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.walk

import org.tinylog.Level
import org.tinylog.kotlin.Logger

/**
 * Runs file commands in-process. Relative paths are resolved against [directory]. Each command is logged at the
 * level given to [setLoggingLevel], DEBUG unless set.
 */
@OptIn(ExperimentalPathApi::class)
class Shell(val directory: Path) : AutoCloseable {
    enum class SymlinkFollowing { NEVER_FOLLOW }

    enum class HardLinkDiskUsageMode { INCLUDED }

    var symLinkFollowing = SymlinkFollowing.NEVER_FOLLOW

    private var loggingLevel = Level.DEBUG

    fun setLoggingLevel(level: Level) {
        loggingLevel = level
    }

    /** Deletes a file or a whole tree. Links are deleted themselves, never followed. Does nothing if [path] is gone. */
    fun rm(path: Path) {
        log("rm -rf $path")
        // An absolute path replaces directory when resolved, so it is used as given.
        directory.resolve(path).deleteRecursively()
    }

    /** Returns the byte size of the regular files under [path], links not followed, a hard-linked file counted under each of its names. */
    fun du(path: Path, hardLinkMode: HardLinkDiskUsageMode = HardLinkDiskUsageMode.INCLUDED): Long {
        log("du $path")
        // walk without FOLLOW_LINKS lists links as links, and the NOFOLLOW check keeps a link to a
        // file out of the sum.
        return directory.resolve(path).walk().filter { it.isRegularFile(LinkOption.NOFOLLOW_LINKS) }.sumOf { it.fileSize() }
    }

    /** Applies an owner write mode, "+w" or "-w", to every directory and file under [path]. */
    fun chmod(path: Path, dirMode: String, fileMode: String) {
        log("chmod $dirMode,$fileMode $path")
        for (file in directory.resolve(path).walk(PathWalkOption.INCLUDE_DIRECTORIES)) {
            // Any mode other than exactly "+w" takes write permission away.
            file.toFile().setWritable((if (file.isDirectory(LinkOption.NOFOLLOW_LINKS)) dirMode else fileMode) == "+w")
        }
    }

    /**
     * The when covers every Level, so each level either logs or, for OFF, does nothing.
     */
    private fun log(command: String) = when (loggingLevel) {
        Level.TRACE -> Logger.trace { command }
        Level.DEBUG -> Logger.debug { command }
        Level.INFO -> Logger.info { command }
        Level.WARN -> Logger.warn { command }
        Level.ERROR -> Logger.error { command }
        Level.OFF -> Unit
    }

    /**
     * Nothing is held, so there is nothing to release.
     */
    override fun close() {}
}
