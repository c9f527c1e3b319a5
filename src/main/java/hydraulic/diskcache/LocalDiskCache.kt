package hydraulic.diskcache

import hydraulic.diskcache.impl.GigabytesToBytes
import hydraulic.kotlin.utils.longSystemProperty
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.splitToLineSequence
import hydraulic.shell.Shell
import hydraulic.utils.concurrency.DirectoryLock
import hydraulic.utils.concurrency.ForkJoinCompatibleLock
import hydraulic.utils.grabbag.TestClock
import hydraulic.utils.grabbag.fingerprint
import hydraulic.utils.os.CurrentOperatingSystem

import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.channels.ClosedByInterruptException
import java.nio.file.AccessDeniedException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributeView
import java.nio.file.attribute.FileTime
import java.time.Clock
import java.time.Duration
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.IdentityHashMap
import java.util.LinkedList
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Consumer
import java.util.stream.Collectors

import kotlin.concurrent.withLock
import kotlin.io.NoSuchFileException
import kotlin.io.path.createDirectories
import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.fileAttributesView
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.moveTo
import kotlin.io.path.notExists
import kotlin.io.path.outputStream
import kotlin.io.path.readText
import kotlin.io.path.relativeTo
import kotlin.io.path.writeLines
import kotlin.io.path.writeText
import kotlin.random.Random
import kotlin.time.Duration.Companion.seconds

import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.Level
import org.tinylog.Supplier
import org.tinylog.kotlin.Logger

import picocli.CommandLine

/**
 * A cache stored in a directory on the local disk. Entries are looked up by a key, which is hashed to find the
 * entry's directory. If an entry doesn't exist yet it is built by running a caller supplied block on a fresh
 * directory.
 *
 * Only a single instance can operate on a single directory at once, which is enforced by a directory lock.
 *
 * The cache consists of three directories:
 *  - CACHE/entries: where finished entries reside, the data of each is in a subdirectory named "content"
 *  - CACHE/working: the location the block is given to operate on when building or editing entries
 *  - CACHE/trash  : the place where removed entries are moved to before being deleted.
 *
 * When the cache grows beyond its configured size, or the disk runs low on free space, the least recently
 * accessed entries that aren't currently opened are moved to the trash and deleted.
 */
@Suppress("CanBeParameter")
class LocalDiskCache @JvmOverloads constructor(directory: Path, configuration: Configuration = Configuration()) :
    DiskCache {
    /** Use the configuration object to alter runtime limits and settings of the cache. */
    internal val configuration = Configuration().apply {
        // The values are copied, so later changes to the caller's Configuration object have no
        // effect on this cache.
        maxSize = configuration.maxSize
        minFreeDiskSpace = configuration.minFreeDiskSpace
    }

    /** Full path to the cache directory */
    val directory: Path = directory.toAbsolutePath()

    private lateinit var dirLock: DirectoryLock
    var opened = false ; private set
    var closed = false ; private set

    @VisibleForTesting
    internal var clock: Clock = Clock.systemDefaultZone()

    @VisibleForTesting
    internal val layout = Layout()

    private val lock = ForkJoinCompatibleLock()
    /**
     * -1 until open loads the stored or recalculated total.
     */
    private var totalSize: Long = -1
    /**
     * Compared with the size at close to log growth.
     */
    private var cacheSizeAtOpenTime = -1L // used to log the size change on close

    /** Returns the complete size of the cache in bytes. The sizes of entries are measured with 'du', so they
     * aren't totally accurate. */
    val currentTotalSize: Long
        get() = locked { checkOpen(); totalSize }

    /**
     * Each listing goes one level deeper. With levels 2 that is entries/ab, then entries/ab/cd,
     * then entries/ab/cd/<hashedKey>, so the result holds entry directories, not content
     * directories.
     */
    private val allEntryPaths: Set<Path>
        get() {
            var result = listOf(layout.entries).parallelStream()
            repeat(layout.levels + 1) {
                result = result.flatMap { it.listDirectoryEntries().parallelStream() }
            }
            return result.collect(Collectors.toSet())
        }

    private val allEntryHashedKeys: Set<String> get() {
        return allEntryPaths.map { it.fileName.toString() }.toSet()
    }

    private fun getAllEntriesPathsSortedByAccessTime(): List<Path> {
        return allEntryPaths.sortedBy { getLastAccessTime(it) }
    }

    internal fun getLastAccessTime(path: Path) = path.fileAttributesView<BasicFileAttributeView>().readAttributes().lastAccessTime().toInstant()

    private inline fun <T> locked(body: () -> T): T {
        lock.withLock { return body() }
    }

    /**
     * The lock is taken again in finally, so a caller holding it on entry still holds it on exit,
     * even when body throws.
     */
    private inline fun <T> unlocked(body: () -> T): T {
        check(lock.isHeldByCurrentThread)
        try {
            lock.unlock()
            return body()
        } finally {
            lock.lock()
        }
    }

    internal enum class SizeStatus {
        OK,
        CACHE_TOO_BIG,
        INSUFFICIENT_DISK_SPACE,
    }

    /**
     * Low disk space is checked first and wins when both limits are exceeded; only one status is
     * returned.
     */
    private fun checkIsOversize(): SizeStatus {
        val diskFree = Files.getFileStore(directory).usableSpace
        if (diskFree < configuration.minFreeDiskSpace) {
            Logger.debug(FreeSpaceBelowThresholdMessage(diskFree, this))
            return SizeStatus.INSUFFICIENT_DISK_SPACE
        } else if (currentTotalSize > configuration.maxSize) {
            Logger.debug(
                "Current cache size (${Megabytes(currentTotalSize)}) is larger than " +
                        "the configured maximum (${Megabytes(configuration.maxSize)}), cleaning the cache…"
            )
            return SizeStatus.CACHE_TOO_BIG
        } else {
            return SizeStatus.OK
        }
    }

    /** Opens the given cache directory. Once this is done, the contents of the cache can be used by reference to their keys.
     *  @throws java.util.concurrent.TimeoutException If can't acquire the directory lock within timeout
     *  @throws CacheNoLongerFitsException If the disk size is no longer adequate to run the cache
     */
    @Throws(TimeoutException::class, DiskCache.CacheNoLongerFitsException::class)
    override fun open(timeout: Duration): LocalDiskCache = locked {
        // The lifecycle is one-shot: open once, close once, never reopen.
        check(!opened && !closed) {
            "A DiskCache may only be opened and closed once."
        }
        Logger.trace { "Opening cache in $directory" }
        val startTime = System.currentTimeMillis()
        if (Files.notExists(directory)) {
            Files.createDirectories(directory)
        }
        // The directory lock keeps a second instance, in this process or another, from using the
        // same directory.
        dirLock = DirectoryLock.get(directory, "LOCKED")
        if (!dirLock.tryLock(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
            // The exception message carries the current owner's data when the lock reports any.
            throw TimeoutException(
                dirLock.ownerData?.also { Logger.error("Lock timeout: $it at:\n${it.otherThreadStack ?: "<unknown location>"}") }?.toString() ?: "<no data>"
            )
        }
        // lock was acquired
        try {
            // The cache tag file is written right after the entries directory is created.
            Files.createDirectories(layout.entries)
                .also { createCacheTag(directory) }
            cacheSizeAtOpenTime = loadCacheTotalSize()
            Logger.trace(CacheSizeMessage(cacheSizeAtOpenTime))
            // Working directories left over from a run that ended mid-build are trashed before the
            // cache is used.
            if (layout.working.exists()) {
                val workingDirs = layout.working.listDirectoryEntries()
                if (workingDirs.isNotEmpty()) {
                    Logger.debug("Moving ${workingDirs.size} working directories to the trash, assumed to be a prior run that died.")
                    trashDirs(workingDirs)
                }
            }
            // Set before clearing the trash and checking sizes, because currentTotalSize calls
            // checkOpen, which fails unless opened is true.
            opened = true
            clearTrash()
            val oversize = checkIsOversize()
            if (oversize != SizeStatus.OK) {
                // Opening fails if the limits cannot be met even after trashing every unopened
                // entry.
                if (!trashToFreeUpDiskSpace(oversize)) {
                    @Suppress("UseRequire")
                    throw DiskCache.CacheNoLongerFitsException(
                        configuration.minFreeDiskSpace,
                        configuration.maxSize,
                        currentTotalSize,
                        Files.getFileStore(directory).usableSpace
                    )
                }
                clearTrash()
            }
            Logger.trace {
                "Opened disk cache in $directory using ${Megabytes(currentTotalSize)}" +
                        ", took ${System.currentTimeMillis() - startTime} msec"
            }
            this
        } catch (e: Exception) {
            // The directory lock is released on any failure so another instance can open the
            // directory.
            dirLock.unlock()
            throw e
        }
    }

    private fun loadCacheTotalSize(): Long {
        check(lock.isHeldByCurrentThread)
        // A missing size file with no working directory is treated as a fresh cache of size 0.
        // Otherwise every entry is measured, reusing per-entry size files where present.
        totalSize = directory.readSizeFile() ?: if (Files.notExists(layout.working)) 0L else {
            Logger.warn("Size file has been deleted ($directory/${layout.totalSizeFileName}), rebuilding.")
            val message = "Re-calculating cache size"
            org.tinylog.Logger.trace(SizeRecalculationMessage("$message [starting]"))
            val start = System.nanoTime()
            val size = try {
                allEntryHashedKeys.sumOf {
                    // opened is still false during open, so closing these measuring entries does
                    // not start eviction.
                    OpenedEntry(layout.dirForHashedKey(it) / layout.contentName, it).use { entry -> entry.sizeInBytes }
                }
            } catch (e: Throwable) {
                org.tinylog.Logger.trace(
                    SizeRecalculationMessage(
                        "$message [finished, took ${Duration.ofNanos(System.nanoTime() - start).toMillis()} msec]"
                    )
                )
                throw e
            }
            org.tinylog.Logger.trace(
                SizeRecalculationMessage(
                    "$message [finished, took ${Duration.ofNanos(System.nanoTime() - start).toMillis()} msec]"
                )
            )
            size
        }
        return totalSize
    }

    /**
     * Trashes the least recently accessed entries that aren't opened until the cache fits its configured limits again.
     * Returns false if not enough space could be freed.
     */
    private fun trashToFreeUpDiskSpace(reason: SizeStatus): Boolean {
        check(reason != SizeStatus.OK)
        check(lock.isHeldByCurrentThread)
        val openDirs = synchronized (openedEntries) { openedEntries.map { it.directory }.toHashSet() }
        Logger.trace(OpenedDirectoriesMessage(openDirs))
        val attempt = AtomicReference<Int?>(1)
        while (true) {
            val currentSpace = Files.getFileStore(directory).usableSpace
            // Example: minFreeDiskSpace 5 GB, usable 3 GB, total 40 GB, maxSize 50 GB gives max(2
            // GB, -10 GB) = 2 GB to free.
            val mustFree = maxOf(
                configuration.minFreeDiskSpace - currentSpace,
                currentTotalSize - configuration.maxSize
            )
            if (mustFree <= 0) { return true }
            val freeable = AtomicReference<Long?>(0L)
            Logger.trace(NeedToFreeMessage(attempt, mustFree, reason))
            val mustDelete = LinkedList<Triple<Path, Long, String>>()
            var foundEnoughToFreeForThisPass = false
            // Oldest entries are taken first until their summed sizes reach mustFree. Open entries
            // are skipped because openDirs holds content directories.
            for (path in getAllEntriesPathsSortedByAccessTime()) {
                val contentDir = path / layout.contentName
                if (contentDir !in openDirs) {
                    val size = entrySize(path)
                    val keyFile = path / layout.keyFile
                    val keyFirstLine = keyFile.takeIf { it.exists() }?.readText()?.splitToLineSequence()?.first() ?: "<legacy entry>"
                    mustDelete.add(Triple(path, size, keyFirstLine))
                    freeable.set(freeable.get()!! + size)
                    if (freeable.get()!! >= mustFree) {
                        foundEnoughToFreeForThisPass = true
                        break
                    }
                }
            }
            // No pass frees enough when every unopened entry together is still too small; at that
            // point at least one limit must still be exceeded.
            if (!foundEnoughToFreeForThisPass) {
                val usableSpaceAfterGivingUp = Files.getFileStore(directory).usableSpace
                @Suppress("UseRequire")
                check(usableSpaceAfterGivingUp < configuration.minFreeDiskSpace || currentTotalSize > configuration.maxSize)
                Logger.warn(RunningLowOnDiskSpaceMessage(usableSpaceAfterGivingUp, this@LocalDiskCache, openDirs))
                return false
            }
            Logger.debug(ClearingEntriesMessage(mustDelete, reason, freeable, this@LocalDiskCache))
            trashDirs(mustDelete.map { it.first })
            adjustTotalCacheSize(-freeable.get()!!)
            // totalSize drops by exactly the trashed sizes, so one pass settles the size limit.
            // Usable disk space may grow by less than those sizes, so that case measures again and
            // loops.
            if (reason == SizeStatus.CACHE_TOO_BIG) {
                // The total cache size is now below the maximum.
                return true
            }
            check(reason == SizeStatus.INSUFFICIENT_DISK_SPACE)
            // Free up space incrementally until we're out of the woods (or have emptied the cache).
            attempt.set(attempt.get()!! + 1)
        }
    }

    /**
     * The new total is persisted at once, so the size file stays in step with every change.
     */
    private fun adjustTotalCacheSize(collectedSize: Long) {
        totalSize = currentTotalSize + collectedSize
        directory.writeSizeFile(currentTotalSize)
    }

    /** Atomically moves the given directories into the trash and, if [andClear] is set, deletes the trash afterwards.
     * Returns the new locations of the directories in the trash. */
    private fun trashDirs(paths: Collection<Path>, andClear: Boolean = true): List<Path> {
        val trashed = ArrayList<Path>(paths.size)
        for (path in paths) {
            require(path.isAbsolute)
            require(path.isDirectory())
            // Everything moved to the trash is later removed recursively, so only directories
            // under entries or working are accepted.
            require(path.startsWith(layout.entries) || path.startsWith(layout.working))
            if (CurrentOperatingSystem.isRunningOnWindows()) {
                // Try to undo read-only attrib on directory contents
                Shell(path).use { shell ->
                    shell.chmod(path, "+w", "+w")
                }
            }
            var lastException: Throwable? = null
            // A random trash name may collide and Windows may briefly deny the move, so up to 10
            // attempts are made. Only the last failure is rethrown.
            for (attempt in 1..10) {
                val trash = layout.trash.createDirectories()
                val newPath = trash / Math.abs(Random.nextLong()).toString()
                try {
                    path.moveTo(newPath, StandardCopyOption.ATOMIC_MOVE)
                    lastException = null
                    trashed.add(newPath)
                    break
                } catch (e: NoSuchFileException) {
                    // A third party deleted or renamed the directory under the hood, which is enough for us.
                    Logger.trace(PathNotFoundWhilstTrashingMessage(e))
                } catch (e: AccessDeniedException) {
                    // This may be some process traversing the directory, such as a virus scanner.
                    // On Windows, give it a little bit of time and try again.
                    if (CurrentOperatingSystem.isRunningOnWindows()) {
                        // Only emit warning once, otherwise it's annoyingly spammy.
                        if (lastException !is AccessDeniedException)
                            emitVirusScannerWarning(path, newPath)
                        lastException = e
                        Thread.sleep(1.seconds.inWholeMilliseconds)
                    } else {
                        // Outside Windows a denied move is not retried.
                        throw e
                    }
                } catch (e: FileAlreadyExistsException) {
                    // The random name in the trash is already taken. We'll just try again in this case.
                    lastException = e
                }
            }
            if (lastException != null) {
                if (CurrentOperatingSystem.isRunningOnWindows() && lastException is AccessDeniedException) {
                    error("Could not proceed, Windows is blocking correct operation. Try reconfiguring your virus scanner.")
                } else {
                    throw lastException
                }
            }
        }
        if (andClear)
            clearTrash()
        return trashed
    }

    // Deletes everything in the trash directory.
    private fun clearTrash() {
        if (disableClearTrashForTesting) return
        val trash = layout.trash
        if (trash.notExists())
            return
        Shell(directory).use {
            it.setLoggingLevel(Level.OFF)
            // Links inside trashed entries are removed as links and not followed to their targets.
            it.symLinkFollowing = Shell.SymlinkFollowing.NEVER_FOLLOW
            it.rm(layout.trash)
        }
    }

    override fun close() {
        lock.withLock {
            if (closed) return
            checkOpen()
            // The size file is written before the directory lock is released, so the next opener
            // finds it and skips recalculation.
            directory.writeSizeFile(currentTotalSize)
            if (Logger.isDebugEnabled()) {
                val delta = currentTotalSize - cacheSizeAtOpenTime
                // Only growth over 1024 bytes is logged; shrinking is never logged.
                if (delta > 1024) {
                    Logger.debug(SizeChangedMessage(delta))
                }
            }
            opened = false
            closed = true
            dirLock.unlock()
            Logger.trace(ClosedMessage)
        }
    }

    /**
     * Removes every entry and all work in progress and resets the stored total to 0.
     */
    override fun clean() {
        lock.withLock {
            checkOpen()
            Logger.info("Cleaning the cache, should free ${Megabytes(currentTotalSize)}")
            Shell(directory).use { shell ->
                shell.rm(layout.entries)
                shell.rm(layout.working)
                shell.rm(layout.trash)
            }
            totalSize = 0
            directory.writeSizeFile(currentTotalSize)
        }
    }

    @Suppress("RedundantNullableReturnType")
    private fun checkOpen() {
        check(lock.isHeldByCurrentThread)
        check(opened) { "Disk cache not open." }
    }

    private fun createCacheTag(directory: Path) {
        val cacheTag = directory / "CACHEDIR.TAG"
        if (!cacheTag.exists()) {
            cacheTag.writeLines(
                listOf(
                    "Signature: 8a477f597d28d172789f06886806bc55",
                    "# See https://cachedir-spec.example/",
                )
            )
        }
    }

    override fun lookup(key: String): DiskCache.OpenedEntry? = locked {
        checkOpen()
        DerivedKeyInfo(key).open("lookup")
    }

    private fun entrySize(location: Path): Long {
        check(lock.isHeldByCurrentThread)
        // The du result is cached in the entry's size file, so later calls skip the scan.
        // Hard-linked files are counted.
        return location.readSizeFile() ?: Shell(directory).use { shell ->
            with(shell) {
                setLoggingLevel(Level.OFF)
                location.writeSizeFile(du(location / layout.contentName, hardLinkMode = Shell.HardLinkDiskUsageMode.INCLUDED))
            }
        }
    }

    /** Builds the entry for the given key by running [block] on its content directory. If the entry already exists,
     * its content is moved to the working directory first so that the block can modify it.
     * @param key a key that will identify the data. It is hashed to find the directory of the entry.
     * @param reset if true, delete the existing entry before running {block}.
     * @param block code that builds the entry and will be supplied a location where it can do so. It runs with the cache lock released.
     * @return the opened entry.
     */
    override fun edit(key: String, reset: Boolean, block: Consumer<Path>): DiskCache.OpenedEntry = locked {
        checkOpen()
        val info = DerivedKeyInfo(key)
        // With reset, the entry is rebuilt from an empty directory instead of edited.
        if (info.entryDirectory.exists() && reset) {
            deleteEntry(info.hashedKey, info.entryDirectory)
        }
        info.open("edit")?.use { entry ->
            adjustTotalCacheSize(-entry.sizeInBytes) // after this 'lookup' to-be-editted entries are zero bytes in size
            val from = entry.directory.parent
            val to = directory / layout.working / entry.hashedKey
            // layout.working is already absolute, so resolving it against directory yields
            // layout.working itself. The target therefore equals tmpDir in buildEntry, which is
            // how the block sees the old content and key file when editing.
            from.moveTo(to)
            // The moved size file describes the old content; deleting it makes entrySize run du
            // again after the block has changed the content.
            Files.deleteIfExists(to / layout.totalSizeFileName)
        }

        synchronizedBuild(info, block, isEdit = true)
        val result = checkNotNull(info.open())
        val keyFile = info.entryDirectory / layout.keyFile
        // An edited entry keeps the key file it was moved with; one is written only when none
        // exists.
        if (keyFile.notExists()) {
            keyFile.writeText(key+System.lineSeparator())
        }
        adjustTotalCacheSize(result.sizeInBytes)
        result
    }

    /** Returns the entry for the given key. If it doesn't exist yet, or [rerun] is true, it is built by the given block first.
     * @param key a key that will identify the data. It is hashed to find the directory of the entry.
     * @param rerun if true will build even if the entry already exists.
     * @param block code that builds the entry and will be supplied a location where it can do so. It runs with the cache lock released.
     * @return the opened entry. Its directory will always exist.
     */
    override fun get(key: String, rerun: Boolean, block: Consumer<Path>): DiskCache.OpenedEntry = locked {
        checkOpen()
        val info = DerivedKeyInfo(key)
        if (!rerun) {
            val existing = info.open("hit")
            if (existing != null) return@locked existing
        }
        val built = synchronizedBuild(info, block, isEdit = false)
        val result = info.open() ?: error("${info.entryDirectory} doesn't exist after build?")
        // When this call only waited on another thread's build, that thread already wrote the key
        // file and added the size.
        if (built) {
            val keyFile = info.entryDirectory / layout.keyFile
            keyFile.writeText(key+System.lineSeparator())
            adjustTotalCacheSize(result.sizeInBytes)
        }
        result
    }

    /** Runs a build operation, or waits for a build of the same key that is already running. Returns true if this call built the entry. */
    private fun synchronizedBuild(info: DerivedKeyInfo, block: Consumer<Path>, isEdit: Boolean): Boolean {
        check(lock.isHeldByCurrentThread)
        val weBuild: Boolean
        val key = info.hashedKey
        // The first caller for a hashed key registers a future and builds; later callers find it
        // and wait. currentlyBuildingKeys is read and written only while holding lock.
        val ticket = run {
            val ticket = currentlyBuildingKeys[key]
            if (ticket == null) {
                weBuild = true
                val build = CompletableFuture<Unit>()
                currentlyBuildingKeys[key] = build
                build
            } else {
                weBuild = false
                ticket
            }
        }
        if (weBuild) {
            if (!isEdit) Logger.debug(CacheMissMessage(info))
            val exception = buildEntry(info.hashedKey, block, info.entryDirectory)
            // Nothing else may replace or remove this key's future while a build is running; the
            // map entry must still be ours.
            check(currentlyBuildingKeys.remove(key) == ticket)
            if (exception != null) {
                ticket.completeExceptionally(exception)
                throw exception
            } else {
                ticket.complete(Unit)
            }
        } else {
            // Another thread is already building this key
            unlocked {
                Logger.trace(WaitingForOtherBuildMessage(info))
                try {
                    ticket.get()
                    Logger.trace(OtherBuildFinishedMessage(info))
                } catch (e: ExecutionException) {
                    // A waiter gets the builder's own exception, unwrapped from
                    // ExecutionException, rather than a wrapper.
                    throw e.cause!!
                }
            }
        }
        return weBuild
    }

    /**
     * The size is read before trashing, because the size file moves along with the directory.
     */
    private fun deleteEntry(hashedKey: String, dir: Path) {
        Logger.trace(ForcedMissMessage(hashedKey))
        val size = entrySize(dir)
        trashDirs(listOf(dir), andClear = true)
        adjustTotalCacheSize(-size)
        clearTrash()
    }

    /** Builds the entry in the working directory and then moves it into place. The lock is released while [block] runs.
     * Returns the exception thrown by the build, or null if it succeeded. */
    private fun buildEntry(hashedKey: String, block: Consumer<Path>, cacheDirectory: Path): Exception? {
        check(lock.isHeldByCurrentThread)
        val tmpDir = layout.working / hashedKey
        val start = System.nanoTime()
        try {
            val workingDir = tmpDir / layout.contentName
            workingDir.createDirectories()
            unlocked {
                block.accept(workingDir)
            }
        } catch (e: Exception) {
            // Interrupted builds are trashed at once. Other failures stay in working and are
            // trashed by the next open.
            if (e is InterruptedException || e is ClosedByInterruptException) {
                trashDirs(listOf(tmpDir), true)
                Logger.debug("Cache build for $hashedKey was interrupted.")
            } else {
                // Just leave the folder in layout.working so we can do a post-mortem. They're cleaned up on next
                // startup if so.
                Logger.debug("Cache build operation for $hashedKey ended exceptionally: ${e.stackTraceToString().splitToLineSequence().first()}")
            }
            return e
        }
        // Creates the hashed-prefix levels above the entry directory.
        cacheDirectory.parent.createDirectories()
        // Removes the previous entry on a rerun, since moving onto an existing directory would
        // fail.
        if (cacheDirectory.exists()) {
            deleteEntry(hashedKey, cacheDirectory)
        }
        tmpDir.moveWithWindowsWarning(cacheDirectory)
        Logger.trace(EntryBuiltMessage(hashedKey, Duration.ofNanos(System.nanoTime() - start).toMillis() / 1000.0, cacheDirectory))
        // Eviction order is read from lastAccessTime, so under a TestClock it must come from that
        // clock.
        if (clock is TestClock) {
            // In testing this data is used to conclude when an entry was last accessed, and must
            // therefore come from the controlled clock, not the system clock.
            val fileTime: FileTime = FileTime.from(clock.instant())
            Files.setAttribute(cacheDirectory, "lastAccessTime", fileTime)
        }
        return null
    }

    private fun emitVirusScannerWarning(from: Path, to: Path) {
        Logger.warn {
            """
Windows is denying a request to rename a directory in the cache. This may be due to a virus scanner like Windows Defender.
Try adding the following directory to your Windows Defender exclusions list:

$directory

You can find instructions here:

https://support.microsoft.com/en-us/windows/add-an-exclusion-to-windows-security-811816c0-4dfd-af4a-47e4-c301afe13b26

We were unable to move ${from.relativeTo(directory)} to ${to.relativeTo(directory)}
                    """.trim() + "\n"
        }
    }

    private fun Path.moveWithWindowsWarning(to: Path) {
        val from = this
        // Up to six attempts, one second apart, on Windows only. The warning is emitted only when
        // the last attempt fails.
        for (i in 0..5) {
            @Suppress("TooGenericExceptionCaught")
            try {
                from.moveTo(to)
                break
            } catch (e: AccessDeniedException) {

                if (!CurrentOperatingSystem.isRunningOnWindows()) {
                    throw e
                } else if (i == 5) {
                    emitVirusScannerWarning(from, to)
                    throw e
                } else {
                    Thread.sleep(1.seconds.inWholeMilliseconds)
                }
            }
        }
    }

    /**
     * Example with levels 2 and "/" as separator: "abcdef12" becomes "ab/cd/abcdef12". Each level
     * uses two characters, then the full string names the leaf.
     */
    private fun prependSubdirsPrefix(string: String): String {
        val builder = StringBuilder()
        var depth = 0
        for (i in string.indices) {
            builder.append(string[i])
            if ((i + 1) % 2 == 0) {
                builder.append(directory.fileSystem.separator)
                depth += 1
                if (depth == layout.levels) {
                    builder.append(string)
                    break
                }
            }
        }
        return builder.toString()
    }

    override fun has(key: String): Boolean = locked {
        checkOpen()
        // Checks for the directory only. It does not open the entry or update its access time.
        DerivedKeyInfo(key).entryDirectory.exists()
    }

    override fun size(key: String): Long? = locked {
        checkOpen()
        DerivedKeyInfo(key).open()?.use { it.sizeInBytes }
    }

    private fun Path.readSizeFile(): Long? {
        val path = this / layout.totalSizeFileName
        if (path.notExists()) return null
        // A missing, short or unreadable size file yields null, so callers measure again instead
        // of failing.
        return runCatching {
            DataInputStream(path.inputStream()).use { it.readLong() }
        }.getOrNull()
    }

    /**
     * The size is returned so entrySize can write and return in one expression.
     */
    private fun Path.writeSizeFile(size: Long): Long {
        val path = this / layout.totalSizeFileName
        // Stored as a single 8-byte big-endian long.
        DataOutputStream(path.outputStream()).use { it.writeLong(size) }
        return size
    }

    class Configuration {
        @CommandLine.Option(
            names = ["--cache-free-space-limit"],
            description = [
                "If the disk has fewer gigabytes available than this threshold, the disk cache will be incrementally " +
                        "emptied until the threshold is passed or the cache is empty. It should be set comfortably larger " +
                        "than the maximum amount of space you expect to be required for any operation you do with the disk.",
            ],
            paramLabel = "GB",
            converter = [GigabytesToBytes::class],
            defaultValue = "5.0",
            showDefaultValue = CommandLine.Help.Visibility.ALWAYS,
        )
        var minFreeDiskSpace: Long = freeSpaceThresholdProperty

        /** Note the cache is made smaller if the current size is bigger than this at cache open */
        @CommandLine.Option(
            names = ["--cache-limit"],
            description = [
                "If the cache becomes larger than this threshold (in gigabytes) the cache will be incrementally emptied " +
                        "until it's smaller.",
            ],
            paramLabel = "GB",
            converter = [GigabytesToBytes::class],
            defaultValue = "50.0",
            showDefaultValue = CommandLine.Help.Visibility.ALWAYS,
        )
        @Suppress("unused")
        var maxSize: Long = maxSizeProperty
    }

    inner class Layout {
        val levels = 2
        val entries = directory / "entries"
        val working = directory / "working"
        val trash = directory / "trash"
        val contentName = "content"
        val keyFile = "key.md"
        val totalSizeFileName = "total-size"
        fun dirForHashedKey(hashedKey: String) = entries / prependSubdirsPrefix(hashedKey)
    }

    private inner class OpenedEntry(override val directory: Path, override val hashedKey: String) : DiskCache.OpenedEntry {
        /**
         * Registration requires the cache lock. Each instance is recorded by identity until
         * closed, which keeps its directory from being trashed.
         */
        init {
            check(lock.isHeldByCurrentThread)
            openedEntries.add(this)
        }

        /**
         * directory is the content directory; the size file lives one level up, in the entry
         * directory.
         */
        override val sizeInBytes: Long get() = locked {
            entrySize(directory.parent)
        }

        /**
         * Closing may make this entry evictable, so the limits are checked again, but only while
         * the cache is still open.
         */
        override fun close() {
            locked {
                openedEntries.remove(this@OpenedEntry)
                if (opened) {
                    when (val oversize = checkIsOversize()) {
                        SizeStatus.OK -> {}
                        SizeStatus.CACHE_TOO_BIG,
                        SizeStatus.INSUFFICIENT_DISK_SPACE -> {
                            trashToFreeUpDiskSpace(oversize)
                            clearTrash()
                        }
                    }
                }
            }
        }

        override fun equals(other: Any?): Boolean {
            return (other as? OpenedEntry)?.directory == this.directory
        }

        override fun hashCode(): Int {
            return directory.hashCode()
        }

        override fun toString(): String = hashedKey
    }

    // One record per opened entry, so that an entry opened twice stays protected until both are closed.
    private val openedEntries: MutableSet<OpenedEntry> = Collections.newSetFromMap(IdentityHashMap())

    // Hashed keys whose entries are currently being built. Other callers asking for the same key wait on the future,
    // because the lock is released while an entry is built.
    private val currentlyBuildingKeys = HashMap<String, CompletableFuture<Unit>>() // Guarded by lock

    internal var disableClearTrashForTesting = false

    internal inner class DerivedKeyInfo(key: String) {
        val hashedKey = calculateCacheKey(key)
        val entryDirectory = layout.dirForHashedKey(hashedKey)
        /**
         * Only the first line of the key is logged.
         */
        val keyFirstLine = key.substringBefore('\n')

        /** Opens the entry if it exists, or returns null. Updates its last access time, so it will be among the last to be chosen for cleaning up. */
        fun open(typeForLog: String? = null): DiskCache.OpenedEntry? = lock.withLock {
            val dir = entryDirectory
            if (!dir.exists()) return@withLock null
            if (typeForLog != null)
                Logger.debug(EntryOpenedMessage(typeForLog, this@DerivedKeyInfo, dir))
            // lastAccessTime is set explicitly on every open instead of relying on the file
            // system. It drives the oldest-first eviction order.
            Files.setAttribute(dir, "lastAccessTime", FileTime.from(clock.instant()))
            val entryDataDirectory = dir / layout.contentName
            OpenedEntry(entryDataDirectory, hashedKey)
        }
    }

    internal class FreeSpaceBelowThresholdMessage(private val usableSpace: Long,private val cache: LocalDiskCache):(  )->String {
        override fun invoke(): String {
            return "Free disk space (${Megabytes(usableSpace)}) is lower than the configured threshold (${Megabytes(cache.configuration.minFreeDiskSpace)}), cleaning the cache…"
        }
    }

    internal class CacheSizeMessage(private val currentSizeInBytes: Long):(  )->String {
        override fun invoke(): String {
            return "Disk cache is using ${Megabytes(currentSizeInBytes)}."
        }
    }

    class SizeRecalculationMessage(private val msg:String):Supplier<Any?> {
        override fun get(): Any? {
            return msg
        }
    }

    internal class OpenedDirectoriesMessage(private val openedDirs: HashSet<Path>):(  )->String {
        override fun invoke(): String {
            return "Opened directories: ${openedDirs.joinToString { it.parent.fileName.toString() }}"
        }
    }

    internal class NeedToFreeMessage(
            private val iterationCount: AtomicReference<Int?>,
            private val needToFree: Long,
            private val reason: LocalDiskCache.SizeStatus
    ):(  )->String {
        override fun invoke(): String {
            return if ((iterationCount.get() ?: 0) > 1) {
                "Didn't free up enough space (probably hard links or something" + " else is filling disk); still need to free " + Megabytes(needToFree) + ", trying again."
            } else {
                "$reason: Need to free ${Megabytes(needToFree)}, attempting to free up disk space."
            }
        }
    }

    internal class RunningLowOnDiskSpaceMessage(
            private val usableSpaceAfterGivingUp: Long,
            private val cache: LocalDiskCache,
            private val openedDirs: HashSet<Path>
    ):(  )->String {
        override fun invoke(): String {
            return String.format("Running low on disk space: %s left on disk, required free space is %s.", Megabytes(usableSpaceAfterGivingUp), Megabytes(cache.configuration.minFreeDiskSpace), openedDirs.size)
        }
    }

    internal class ClearingEntriesMessage(
            private val toDelete: LinkedList<Triple<Path, Long, String>>,
            private val reason: LocalDiskCache.SizeStatus,
            private val collectedSize: AtomicReference<Long?>,
            private val cache: LocalDiskCache
    ):(  )->String {
        override fun invoke(): String {
            val formatted = toDelete.joinToLines { (path, size, keyFirstLine) ->
                "• ${path.fileName} $keyFirstLine [${Megabytes(size)}] last access @ ${Date(cache.getLastAccessTime(path).toEpochMilli())}"
            }

            return if (reason == LocalDiskCache.SizeStatus.CACHE_TOO_BIG) {
                "Clearing ${Megabytes(collectedSize.get() ?: 0L)} of cached task" +
                        " output to shrink cache below limit (${Megabytes(cache.configuration.maxSize)}):\n$formatted"
            } else {
                "Clearing ${Megabytes(collectedSize.get() ?: 0L)} of cached task" +
                        " output to increase available disk space above limit" +
                        " (${Megabytes(cache.configuration.minFreeDiskSpace)}):\n$formatted"
            }
        }
    }

    internal class PathNotFoundWhilstTrashingMessage(private val e: NoSuchFileException):(  )->String {
        override fun invoke(): String {
            return "Path not found whilst trashing (probably already trashed in parallel): ${e.message}"
        }
    }

    internal class SizeChangedMessage(private val delta: Long):(  )->String {
        override fun invoke(): String {
            return "Disk cache changed in size (excluding hard links) by ${Megabytes(delta)}"
        }
    }

    internal object ClosedMessage:(  )->String {
        override fun invoke(): String {
            return "Disk cache is closed."
        }
    }

    internal class CacheMissMessage(private val info: LocalDiskCache.DerivedKeyInfo):(  )->String {
        override fun invoke(): String {
            return "\u2716\ufe0e Cache miss for ${info.hashedKey} [${info.keyFirstLine}]"
        }
    }

    internal class WaitingForOtherBuildMessage(private val info: LocalDiskCache.DerivedKeyInfo):(  )->String {
        override fun invoke(): String {
            return "Waiting for another thread to calculate ${info.hashedKey}"
        }
    }

    internal class OtherBuildFinishedMessage(private val info: LocalDiskCache.DerivedKeyInfo):(  )->String {
        override fun invoke(): String {
            return "Another thread has finished calculating ${info.hashedKey}, proceeding"
        }
    }

    internal class ForcedMissMessage(private val hashedKey: String):(  )->String {
        override fun invoke(): String {
            return "Moving pre-existing entry out of the way due to a forced miss: $hashedKey"
        }
    }

    internal class EntryBuiltMessage(private val hashedKey: String, private val elapsedSecs: Double, private val cacheDirectory: Path):(  )->String {
        override fun invoke(): String {
            return "\u2714\ufe0e Cache build for $hashedKey took ${elapsedSecs} seconds: $cacheDirectory"
        }
    }

    internal class EntryOpenedMessage(
            private val typeForLog: String,
            private val info: LocalDiskCache.DerivedKeyInfo,
            private val dir: Path
    ) : () -> String {
        override fun invoke() = "\u2714\ufe0e Cache $typeForLog: ${info.hashedKey} [${info.keyFirstLine}] >> $dir"
    }

    @Suppress("unused")
    private companion object {
        /**
         * These deprecated system-property values only supply the Configuration field defaults.
         */
        @Deprecated("Use the minFreeDiskSpace configuration instead")
        private val freeSpaceThresholdProperty by longSystemProperty(5368709120)
        @Deprecated("Use the maxSize configuration instead")
        private val maxSizeProperty by longSystemProperty(53687091200)

        /**
         * The key is fingerprinted before use as a directory name, so arbitrary keys become safe
         * path components.
         */
        private fun calculateCacheKey(cacheKey: String): String = fingerprint(cacheKey)
    }
}
