/*
 * Exercises LocalDiskCache in a JUnit temporary directory. It covers locking, hits and builds,
 * concurrent builds, lookup by hashed key, editing, eviction of the least recently accessed entry
 * driven by a TestClock, free-space checks, cleaning, size persistence, Configuration parsing,
 * link handling and Megabytes formatting. Most tests open through open(), whose huge size limit
 * and one-byte free-space floor mean only the limits a test sets take effect.
 */
package hydraulic.diskcache

import hydraulic.utils.grabbag.TestClock
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.Executors
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteExisting
import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine

class LocalDiskCacheTest {
    @TempDir
    lateinit var dir: Path

    /**
     * A maxSize of 1 shl 40 bytes keeps eviction out of the way unless a test lowers it, and
     * minFreeDiskSpace of 1 keeps the disk's real free space from failing open.
     */
    private fun config(maxSize: Long = 1L shl 40) = LocalDiskCache.Configuration().apply {
        this.maxSize = maxSize
        minFreeDiskSpace = 1
    }

    private fun open(maxSize: Long = 1L shl 40) = LocalDiskCache(dir, config(maxSize)).open()

    /**
     * Returns a block that writes a single file of count zero bytes, so writeBytes(1000) yields an
     * entry of exactly 1000 bytes.
     */
    private fun writeBytes(count: Int) = { content: Path -> (content / "data$count").writeBytes(ByteArray(count)) }

    @Test
    fun `open lays out the directory, trashes leftover working dirs and holds the directory lock`() {
        (dir / "LOCKED").createDirectories()
        // With a directory sitting at the LOCKED path, open is expected to fail.
        assertFails { open() }
        (dir / "LOCKED").deleteExisting()
        (dir / "working" / "leftover").createDirectories()
        val cache = open()
        assertTrue((dir / "entries").isDirectory())
        assertTrue((dir / "CACHEDIR.TAG").readText().startsWith("Signature: 8a477f597d28d172789f06886806bc55"))
        assertTrue((dir / "working").listDirectoryEntries().isEmpty())
        assertFalse((dir / "trash").exists())
        // While the first cache holds the lock, a second open in this same process times out after
        // 200 ms, and its message names the holder's process id.
        val e = assertFailsWith<TimeoutException> { LocalDiskCache(dir, config()).open(Duration.ofMillis(200)) }
        assertContains(e.message!!, ProcessHandle.current().pid().toString())
        cache.close()
        // Once close releases the lock, a fresh open succeeds.
        LocalDiskCache(dir, config()).open().close()
    }

    @Test
    fun `get builds on a miss, hits without building, rebuilds on rerun and keeps no entry when the block fails`() {
        open().use { cache ->
            val first = cache.get("key") { (it / "value").writeText("one") }
            first.close()
            // A hit must reuse the first directory, and the block calling fail proves that it
            // never runs.
            cache.get("key") { fail("a hit must not build") }.use { hit ->
                assertEquals(first.directory, hit.directory)
                assertEquals("one", (hit.directory / "value").readText())
            }
            // With rerun = true the block runs again even though the key is cached, so the content
            // is replaced.
            cache.get("key", rerun = true) { (it / "value").writeText("two") }.use {
                assertEquals("two", (it.directory / "value").readText())
            }
            // The block's exception propagates unchanged and leaves no entry behind.
            val e = assertFailsWith<IllegalStateException> { cache.get("broken") { error("boom") } }
            assertEquals("boom", e.message)
            assertFalse(cache.has("broken"))
        }
    }

    @Test
    fun `get runs the block once for threads racing on a key`() {
        open().use { cache ->
            val builds = AtomicInteger()
            // The barrier starts both threads together so their get calls overlap, and the 300 ms
            // sleep keeps the first build running while the second call arrives.
            val barrier = CyclicBarrier(2)
            val pool = Executors.newFixedThreadPool(2)
            val results = List(2) {
                pool.submit<Path> {
                    barrier.await()
                    cache.get("key") { builds.incrementAndGet(); Thread.sleep(300) }.use { it.directory }
                }
            }.map { it.get() }
            pool.shutdown()
            // A single build and one shared directory show that the second caller received the
            // first caller's result.
            assertEquals(1, builds.get())
            assertEquals(results[0], results[1])
        }
    }

    @Test
    fun `lookup, has and size find entries by hashed key and answer null or false for missing keys`() {
        open().use { cache ->
            cache.get("a", block = writeBytes(1000)).close()
            assertTrue(cache.has("a"))
            cache.lookup("a")!!.use {
                val hash = it.hashedKey
                assertEquals(64, hash.length)
                // For a hash starting "ab12", the entry's content lives at
                // entries/ab/12/<hash>/content.
                assertEquals(dir / "entries" / hash.take(2) / hash.substring(2, 4) / hash / "content", it.directory)
                assertEquals(1000, it.sizeInBytes)
            }
            assertEquals(1000, cache.size("a"))
            assertNull(cache.lookup("missing"))
            assertFalse(cache.has("missing"))
            assertNull(cache.size("missing"))
        }
    }

    @Test
    fun `edit keeps existing content and adds to it, reset starts from empty`() {
        open().use { cache ->
            cache.get("a", block = writeBytes(1000)).close()
            // edit gives the block the existing content, so adding 500 bytes makes 1000 + 500 =
            // 1500.
            cache.edit("a") {
                assertTrue((it / "data1000").exists())
                writeBytes(500)(it)
            }.use {
                assertEquals(setOf("data1000", "data500"), it.directory.listDirectoryEntries().map { f -> f.fileName.toString() }.toSet())
                assertEquals(1500, it.sizeInBytes)
            }
            assertEquals(1500, cache.size("a"))
            assertEquals(1500, cache.currentTotalSize)
            // With reset = true the block starts from an empty directory, so the total drops from
            // 1500 to 200.
            cache.edit("a", reset = true) {
                assertTrue(it.listDirectoryEntries().isEmpty())
                writeBytes(200)(it)
            }.use { assertEquals(listOf(it.directory / "data200"), it.directory.listDirectoryEntries()) }
            assertEquals(200, cache.currentTotalSize)
        }
    }

    @Test
    fun `closing an entry evicts the least recently accessed entries that are not open`() {
        val clock = TestClock(Instant.parse("2026-01-01T00:00:00Z"))
        LocalDiskCache(dir, config(maxSize = 3000)).apply { this.clock = clock }.open().use { cache ->
            fun step() = clock.advance(Duration.ofMinutes(1))
            step(); cache.get("a", block = writeBytes(1000)).close()
            step(); val b = cache.get("b", block = writeBytes(1000))
            cache.lookup("b")!!.close()
            step(); cache.get("c", block = writeBytes(1000)).close()
            step(); cache.lookup("a")!!.close()
            // Each step advances the clock one minute, giving a at minute 4 (re-accessed), b at 2
            // but still open, c at 3 and d at 5. Adding d makes 4000 bytes against a 3000 limit,
            // so c, the least recently accessed closed entry, is evicted.
            step(); cache.get("d", block = writeBytes(1000)).close()
            assertEquals(listOf(true, true, false, true), listOf("a", "b", "c", "d").map(cache::has))
            assertEquals(3000, cache.currentTotalSize)
            b.close()
        }
    }

    @Test
    fun `size doesn't keep an entry from eviction`() {
        val clock = TestClock(Instant.parse("2026-01-01T00:00:00Z"))
        LocalDiskCache(dir, config(maxSize = 3000)).apply { this.clock = clock }.open().use { cache ->
            for (key in listOf("a", "b", "c")) {
                clock.advance(Duration.ofMinutes(1))
                cache.get(key, block = writeBytes(1000)).close()
            }
            // size must not refresh a's access time. Otherwise a would be newer than minute 1, and
            // it would not be the oldest entry when d pushes the total to 4000.
            cache.size("a")
            for (key in listOf("b", "c")) {
                clock.advance(Duration.ofMinutes(1))
                cache.lookup(key)!!.close()
            }
            cache.get("d", block = writeBytes(1000)).close()
            assertEquals(listOf(false, true, true, true), listOf("a", "b", "c", "d").map(cache::has))
        }
    }

    @Test
    fun `open throws CacheNoLongerFitsException when the free disk space limit can't be met, close keeps open entries`() {
        // a alone exceeds the 1500 limit while it stays open, and b is still expected to be
        // present after its close.
        open(maxSize = 1500).use { cache ->
            cache.get("a", block = writeBytes(2000)).use {
                cache.get("b", block = writeBytes(500)).close()
                assertTrue(cache.has("b"))
            }
        }
        val config = LocalDiskCache.Configuration().apply { minFreeDiskSpace = Long.MAX_VALUE }
        // Requiring Long.MAX_VALUE free bytes can't be met, so open must throw.
        assertFailsWith<DiskCache.CacheNoLongerFitsException> { LocalDiskCache(dir, config).open() }
    }

    @Test
    fun `clean empties the cache and a reopened cache keeps its size, rebuilt when the size file is gone`() {
        open().use { cache ->
            cache.get("a", block = writeBytes(1000)).close()
            cache.get("b", block = writeBytes(500)).close()
        }
        // The total survives a reopen. Deleting total-size makes the next open recompute 1500 from
        // the entries.
        open().use { assertEquals(1500, it.currentTotalSize) }
        (dir / "total-size").deleteExisting()
        open().use { cache ->
            assertEquals(1500, cache.currentTotalSize)
            cache.clean()
            assertEquals(0, cache.currentTotalSize)
            assertFalse(cache.has("a"))
        }
        // The empty total after clean persists across a reopen as well.
        open().use { assertEquals(0, it.currentTotalSize) }
    }

    @Test
    fun `Configuration takes gigabytes from picocli and its defaults from system properties`() {
        val config = LocalDiskCache.Configuration()
        CommandLine(config).parseArgs("--cache-limit", "1.5")
        // --cache-limit is given in gigabytes: 1.5 × 2^30 = 1610612736 bytes. The default
        // free-space floor is 5 × 2^30 = 5368709120.
        assertEquals(1610612736, config.maxSize)
        assertEquals(5368709120, config.minFreeDiskSpace)
        assertFailsWith<CommandLine.ParameterException> { CommandLine(LocalDiskCache.Configuration()).parseArgs("--cache-limit", "0") }
        // maxSize takes its default from the maxSizeProperty system property, and clearing it in
        // finally keeps it from leaking into later tests.
        System.setProperty("maxSizeProperty", "1234")
        try {
            assertEquals(1234, LocalDiskCache.Configuration().maxSize)
        } finally {
            System.clearProperty("maxSizeProperty")
        }
    }

    @Test
    fun `entries measure and delete links without following them out of the cache`() {
        val outside = (dir / "outside").createDirectories()
        (outside / "keep").writeBytes(ByteArray(5000))
        // The cache sits in a subdirectory, so the link points outside it. The target's 5000 bytes
        // must not be counted, and clean must leave outside/keep in place.
        LocalDiskCache(dir / "cache", config()).open().use { cache ->
            cache.get("a") {
                writeBytes(1000)(it)
                Files.createSymbolicLink(it / "link", outside)
            }.close()
            assertEquals(1000, cache.size("a"))
            cache.clean()
        }
        assertTrue((outside / "keep").exists())
    }

    @Test
    fun `Megabytes shows MB up to a gigabyte and GB above`() {
        // 1572864 is 1.5 × 2^20, shown as 1.50 MB. Exactly 2^30 still shows in MB, while just
        // above 2^31 switches to GB with one decimal.
        assertEquals("1.50 MB", Megabytes(1572864).toString())
        assertEquals("1024.00 MB", Megabytes(1L shl 30).toString())
        assertEquals("2.0 GB", Megabytes((1L shl 31) + 1).toString())
    }
}
