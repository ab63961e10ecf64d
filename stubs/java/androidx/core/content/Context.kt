// Stand-in for androidx.core (not served here): Context.getSystemService<T>().
package androidx.core.content

import android.content.Context

inline fun <reified T : Any> Context.getSystemService(): T? = getSystemService(T::class.java)
