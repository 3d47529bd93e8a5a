package watch.dawwirli.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Native resume-position store, kept in shared preferences as a JSON map under
 * "$kind:$id" → entry (with "t" in seconds and "at" as its timestamp). Capped at
 * CAP entries, keeping the most recent by "at".
 */
object Resume {
    private const val KEY = "resume"
    private const val CAP = 40

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("dw", Context.MODE_PRIVATE)

    /**
     * A missing or unparsable stored value yields an empty map instead of an exception.
     */
    fun mapJson(ctx: Context): JSONObject = try {
        JSONObject(prefs(ctx).getString(KEY, "{}") ?: "{}")
    } catch (e: Exception) { JSONObject() }

    fun positionMs(ctx: Context, kind: String, id: String): Long {
        val e = mapJson(ctx).optJSONObject("$kind:$id") ?: return 0L
        // "t" is in seconds, so t = 93.5 gives 93500 ms. A key with no entry returns 0.
        return (e.optDouble("t", 0.0) * 1000.0).toLong()
    }

    fun save(ctx: Context, entry: JSONObject) {
        val key = entry.optString("kind") + ":" + entry.optString("id")
        val m = mapJson(ctx)
        m.put(key, entry)
        prune(m)
        prefs(ctx).edit().putString(KEY, m.toString()).apply()
    }

    fun clear(ctx: Context, kind: String, id: String) {
        val m = mapJson(ctx)
        m.remove("$kind:$id")
        prefs(ctx).edit().putString(KEY, m.toString()).apply()
    }

    private fun prune(m: JSONObject) {
        if (m.length() <= CAP) return
        val keys = m.keys().asSequence().toMutableList()
        // Entries without a numeric "at" sort as 0 and are dropped first. With 41 entries, the
        // oldest one is removed.
        keys.sortByDescending { m.optJSONObject(it)?.optLong("at", 0L) ?: 0L }
        for (k in keys.drop(CAP)) m.remove(k)
    }
}
