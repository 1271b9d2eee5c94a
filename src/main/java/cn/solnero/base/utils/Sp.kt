/*
 * Keeps one process-wide SharedPreferences file and offers typed getters and setters over it, plus
 * storage of objects and lists as Gson JSON strings written through putString and read back
 * through getString. Every write uses apply, so it updates memory at once and reaches disk
 * asynchronously.
 */
package cn.solnero.base.utils

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser

object Sp {
    private val mGson = Gson()
    /**
     * Stays null until init runs; calling init again swaps in the file named by the new tag.
     */
    private var sharedPreferences: SharedPreferences? = null

    // Must be called before any other method; the others fail with an NPE until then
    @JvmStatic
    fun init(context: Context, tag: String) {
        sharedPreferences = context.getSharedPreferences(tag, Context.MODE_PRIVATE)
    }

    fun putString(key: String, vul: String) {
        sharedPreferences!!.edit().putString(key, vul).apply()
    }

    fun getString(key: String): String? {
        // An absent key returns null, which getObject and getArrayList treat as nothing stored.
        return sharedPreferences!!.getString(key, null)
    }

    fun getInt(key: String, defValue: Int): Int {
        return sharedPreferences!!.getInt(key, defValue)
    }

    fun putInt(key: String, value: Int) {
        sharedPreferences!!.edit().putInt(key, value).apply()
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return sharedPreferences!!.getBoolean(key, defaultValue)
    }

    fun putBoolean(key: String, b: Boolean) {
        sharedPreferences!!.edit().putBoolean(key, b).apply()
    }

    fun putLong(key: String, l: Long) {
        sharedPreferences!!.edit().putLong(key, l).apply()
    }

    fun <T> putObject(key: String, t: T?) {
        // A null value writes nothing, so any value already under the key is kept.
        if (null == t) return
        val s = mGson.toJson(t)
        putString(key, s)
    }

    fun <T> putArrayList(key: String, list: ArrayList<T>?) {
        if (null == list) return
        val s = mGson.toJson(list)
        putString(key, s)
    }

    fun <T> getArrayList(key: String, clazz: Class<T>): ArrayList<T>? {
        val string = getString(key)
        if (TextUtils.isEmpty(string)) {
            return null
        }
        val parser = JsonParser()
        // Each array element is decoded on its own with the given class, so no generic list type
        // token is needed; stored text that is not a JSON array makes asJsonArray throw.
        val element: JsonElement = parser.parse(string!!)
        val asJsonArray = element.asJsonArray
        val list = ArrayList<T>()
        for (item in asJsonArray) {
            list.add(mGson.fromJson(item, clazz))
        }
        return list
    }

    fun <T> getObject(key: String, clazz: Class<T>): T? {
        val s = getString(key)
        return if (TextUtils.isEmpty(s)) {
            null
        } else mGson.fromJson(s, clazz)
    }

    fun clearKey(key: String) {
        sharedPreferences!!.edit().remove(key).apply()
    }

    fun getLong(key: String): Long {
        // An absent key reads as 0L, so a stored 0 cannot be told apart from a missing key.
        return sharedPreferences!!.getLong(key, 0L)
    }

    fun remove(key: String) {
        sharedPreferences!!.edit().remove(key).apply()
    }

    fun clear() {
        sharedPreferences!!.edit().clear().apply()
    }
}
