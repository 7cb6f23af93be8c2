package tw.valtavo.ip.extensions

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Reads the asset file named by this string as a JSON array of clazz.
 */
fun <T> String.readToObjectList(context: Context, clazz: Class<T>): List<T> {
    val json = context.assets.open(this).bufferedReader().use { it.readText() }
    val type = TypeToken.getParameterized(List::class.java, clazz).type
    return Gson().fromJson(json, type)
}
