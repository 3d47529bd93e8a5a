/*
 * Tests the Resume store: a JSON map in the dw preferences under resume, keyed kind:id and capped
 * at 40 entries. Positions are saved in seconds and read back in milliseconds, and a store that
 * does not parse reads as empty.
 */
package watch.dawwirli.app

import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResumeTest {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private fun entry(id: Int, at: Long? = null) =
        JSONObject().put("kind", "movie").put("id", "$id").put("t", 93.5).apply { at?.let { put("at", it) } }

    /**
     * With one undated entry and 40 dated ones, the undated entry is dropped. A 41st dated entry
     * then drops the oldest, movie:1 at 1001.
     */
    @Test fun storeKeepsTheNewestFortyDroppingUndatedEntriesFirst() {
        Resume.save(ctx, entry(0))
        for (i in 1..40) Resume.save(ctx, entry(i, 1_000L + i))
        assertEquals(40, Resume.mapJson(ctx).length())
        assertFalse(Resume.mapJson(ctx).has("movie:0"))
        Resume.save(ctx, entry(41, 2_000))
        val m = Resume.mapJson(ctx)
        assertEquals(40, m.length())
        assertFalse(m.has("movie:1"))
        assertTrue(m.has("movie:2") && m.has("movie:41"))
    }

    @Test fun positionsComeBackInMillisecondsAndClearRemovesOneKey() {
        Resume.save(ctx, entry(1, 1)); Resume.save(ctx, entry(2, 2))
        // 93.5 s reads back as 93,500 ms, and the same id under another kind reads 0.
        assertEquals(93_500, Resume.positionMs(ctx, "movie", "1"))
        assertEquals(0, Resume.positionMs(ctx, "series", "1"))
        Resume.clear(ctx, "movie", "1")
        assertEquals(0, Resume.positionMs(ctx, "movie", "1"))
        assertEquals(93_500, Resume.positionMs(ctx, "movie", "2"))
    }

    @Test fun anUnparsableStoreReadsAsEmpty() {
        // Broken JSON is written straight into the preferences.
        ctx.getSharedPreferences("dw", Context.MODE_PRIVATE).edit().putString("resume", "{broken").commit()
        assertEquals(0, Resume.mapJson(ctx).length())
        assertEquals(0, Resume.positionMs(ctx, "movie", "1"))
    }
}
