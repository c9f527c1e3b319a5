package hydraulic.utils.concurrency

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.io.path.readText

/**
 * A lock kept in a file. Within this process only one user holds it at a time, whatever its thread; across processes
 * it is a [FileLock] on the file. The holder writes its process id and thread into the file.
 */
class DirectoryLock private constructor(private val file: Path) {
    class OwnerData(val pid: Long, val threadId: Long, val threadName: String) {
        /** The holding thread's stack when it runs in this process, else null. */
        val otherThreadStack: String?
            get() = if (pid != ProcessHandle.current().pid()) null else
                Thread.getAllStackTraces().entries.find { it.key.id == threadId }?.value?.joinToString("\n") { "\tat $it" }

        override fun toString() = "Locked by process $pid, thread \"$threadName\" (id $threadId)"
    }

    private val inProcess = Semaphore(1)
    private var fileLock: FileLock? = null

    /** Who holds the lock now, as the holder wrote it into the lock file, or null. */
    val ownerData: OwnerData?
        get() = runCatching {
            // limit = 3 keeps a thread name with spaces whole; an empty, missing or malformed file
            // fails parsing and gives null.
            val (pid, threadId, threadName) = file.readText().split(" ", limit = 3)
            OwnerData(pid.toLong(), threadId.toLong(), threadName)
        }.getOrNull()

    /** Takes the lock, waiting up to the timeout while another user in this process or another process holds it. */
    fun tryLock(time: Long, unit: TimeUnit): Boolean {
        // The deadline is fixed before the semaphore wait, so the file-lock wait only gets the
        // time left.
        val deadline = System.nanoTime() + unit.toNanos(time)
        if (!inProcess.tryAcquire(time, unit)) return false
        var channel: FileChannel? = null
        try {
            channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE)
            // Returns null while another process holds the file lock; the semaphore keeps a second
            // user in this process from reaching this.
            var lock = channel.tryLock()
            while (lock == null && System.nanoTime() < deadline) {
                Thread.sleep(50)
                lock = channel.tryLock()
            }
            if (lock == null) return false
            val thread = Thread.currentThread()
            // Truncate first so a shorter owner line leaves no bytes of the previous one.
            channel.truncate(0).write(ByteBuffer.wrap("${ProcessHandle.current().pid()} ${thread.id} ${thread.name}".toByteArray()))
            // Set last: the finally block reads a null fileLock as a failed attempt.
            fileLock = lock
            return true
        } finally {
            // On a timeout or a failure, give back the channel and the permit, so later attempts can take the lock.
            if (fileLock == null) {
                channel?.close()
                inProcess.release()
            }
        }
    }

    /** Releases what [tryLock] took. */
    fun unlock() {
        val lock = checkNotNull(fileLock) { "$file is not locked." }
        // Cleared before the truncation, so a failing truncate still leaves this object unlocked.
        fileLock = null
        try {
            // Closing the channel releases the FileLock; the emptied file makes ownerData null.
            lock.channel().use { it.truncate(0) }
        } finally {
            inProcess.release()
        }
    }

    companion object {
        /**
         * One object per path is what makes the semaphore exclude every user of that path in this
         * process.
         */
        private val locks = ConcurrentHashMap<Path, DirectoryLock>()

        /** Returns the lock kept in [directory]/[fileName], the same object for the same path within this process. */
        fun get(directory: Path, fileName: String): DirectoryLock =
            locks.computeIfAbsent(directory.toRealPath().resolve(fileName)) { DirectoryLock(it) }
    }
}
