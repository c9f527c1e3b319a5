package hydraulic.utils.grabbag

import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset

/** A clock for tests: it moves only when [now] is set or [advance] is called. */
class TestClock(@Volatile var now: Instant, private val zone: ZoneId = ZoneOffset.UTC) : Clock() {
    fun advance(duration: Duration) {
        now += duration
    }

    override fun instant(): Instant = now

    override fun getZone(): ZoneId = zone

    /**
     * The copy starts at this clock's instant but moves on its own afterwards.
     */
    override fun withZone(zone: ZoneId): Clock = TestClock(now, zone)
}
