package hydraulic.utils.concurrency

import java.util.concurrent.ForkJoinPool
import java.util.concurrent.ForkJoinWorkerThread
import java.util.concurrent.locks.ReentrantLock

/** A reentrant lock that, on a ForkJoinPool worker, waits through [ForkJoinPool.managedBlock] so the pool can compensate. */
class ForkJoinCompatibleLock : ReentrantLock() {
    override fun lock() {
        if (Thread.currentThread() !is ForkJoinWorkerThread) return super.lock()
        // Taking a free lock needs no managedBlock.
        if (tryLock()) return
        ForkJoinPool.managedBlock(object : ForkJoinPool.ManagedBlocker {
            override fun block(): Boolean {
                // super@ calls ReentrantLock.lock, not this override, so it cannot recurse.
                super@ForkJoinCompatibleLock.lock()
                return true
            }

            // When this returns true the lock is already held and block is not called.
            override fun isReleasable(): Boolean = tryLock()
        })
    }
}
