/*
 * Stand-in for AndroidX core-ktx's SharedPreferences.edit { }, which no registry here serves.
 * Only the member that part 001 calls: it opens an editor, runs the given edits on it and applies them.
 */
package androidx.core.content

import android.content.SharedPreferences

inline fun SharedPreferences.edit(action: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    editor.action()
    editor.apply()
}
