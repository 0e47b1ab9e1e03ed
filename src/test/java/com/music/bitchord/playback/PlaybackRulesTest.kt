/*
 * Exercises the cache evictor, cancelling a cache warm-up and the fade processor's gain ramp
 * directly on Media3 classes, with no player. Both cache tests build a SimpleCache under the app's
 * cache directory. The fade test feeds one buffer of 16-bit samples and reads what comes out.
 */
package com.music.bitchord.playback

import android.net.Uri
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSourceUtil
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.SimpleCache
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The audio cache's budget and the crossfade's gain, which no playback test would notice going wrong. */
@RunWith(RobolectricTestRunner::class)
class PlaybackRulesTest {
    @Test
    fun aSmallerCacheBudgetEvictsTheLeastRecentlyUsedStreamAtOnce() {
        val app = RuntimeEnvironment.getApplication()
        // The budget is 1000 bytes and each read stores 400, so both streams fit at first.
        val evictor = DynamicLruCacheEvictor(1_000)
        val cache = SimpleCache(File(app.cacheDir, "lru"), evictor, StandaloneDatabaseProvider(app))
        // A read through the cache stores a stream the first time and touches it after.
        fun read(key: String) = CacheDataSource(cache, ByteArrayDataSource(ByteArray(400))).run {
            open(DataSpec(Uri.parse(key)))
            DataSourceUtil.readToEnd(this)
            close()
            // The pause gives each access its own timestamp, which keeps the least-recently-used
            // order clear.
            SystemClock.sleep(10)
        }
        read("older")
        read("newer")
        // Reading older again makes newer the least recently used of the two.
        read("older")

        evictor.setMaxBytes(500)
        // At 500 bytes only one 400-byte stream fits. applyNow evicts right away instead of
        // waiting for the next write, and newer is removed.
        evictor.applyNow(cache)
        assertEquals(setOf("older"), cache.keys)
    }

    @Test
    fun aCancelledCacheWarmUpStopsItsWriter() {
        val app = RuntimeEnvironment.getApplication()
        val cache = SimpleCache(File(app.cacheDir, "warm"), DynamicLruCacheEvictor(1_000_000), StandaloneDatabaseProvider(app))
        // A stream that never ends, a byte every millisecond.
        val endless = object : BaseDataSource(false) {
            // LENGTH_UNSET declares an unknown length, so the writer keeps reading.
            override fun open(dataSpec: DataSpec) = C.LENGTH_UNSET.toLong()
            // One byte per call, never end of input, so the writer never finishes by itself.
            override fun read(buffer: ByteArray, offset: Int, length: Int) = 1.also { Thread.sleep(1) }
            override fun getUri() = Uri.EMPTY
            override fun close() {}
        }
        val writer = CacheWriter(CacheDataSource(cache, endless), DataSpec(Uri.parse("endless")), null, null)
        val warming = GlobalScope.launch(Dispatchers.IO) { pullCache(writer) }
        // The pause gives pullCache time to start writing on the IO thread.
        Thread.sleep(100)

        // If cancelling does not stop the writer, cancelAndJoin never returns and the 5-second
        // timeout fails the test.
        runBlocking { withTimeout(5_000) { warming.cancelAndJoin() } }
    }

    @Test
    fun aFadeRampsTheGainToItsTargetAndHoldsIt() {
        val fade = TransitionFilterProcessor()
        // 1000 samples per second, mono, 16-bit, so one sample per millisecond.
        fade.configure(AudioFormat(1_000, 1, C.ENCODING_PCM_16BIT))
        // A Media3 processor applies a configure call only when flushed.
        fade.flush()
        // The ramp spans the first 10 samples, as the assertions below show.
        fade.fadeTo(0f, 10)
        // 40 bytes hold 20 samples of 10000.
        val input = ByteBuffer.allocateDirect(40).order(ByteOrder.nativeOrder())
        repeat(20) { input.putShort(10_000) }
        input.flip()
        fade.queueInput(input)
        val out = fade.output.order(ByteOrder.nativeOrder()).asShortBuffer()
        val samples = (0 until out.remaining()).map { out.get(it).toInt() }

        assertEquals(10_000, samples[0])
        // The ramp is linear: halfway, at sample 5, the gain is about 0.5, so the sample is about
        // 5000 (within 2).
        assertEquals(5_000.0, samples[5].toDouble(), 2.0)
        // From sample 10 on the gain stays at its target of 0.
        assertEquals(List(10) { 0 }, samples.drop(10))
    }
}
