// Stand-in for the Firebase Realtime Database, a server that can't be reached here: one in-memory
// tree for the life of the process, with value listeners called on the main thread. Only the
// members the app calls.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson
import java.util.TreeMap

class FirebaseDatabase private constructor() {
    internal val root = TreeMap<String, Any>()
    internal val listeners = ArrayList<Pair<List<String>, ValueEventListener>>()

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, split(path))

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance

        internal fun split(path: String) = path.split('/').filter { it.isNotEmpty() }
    }
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    /**
     * Never called by this stub; Firebase calls it when the server refuses a listener.
     */
    fun onCancelled(error: DatabaseError)
}

class DatabaseError internal constructor(val message: String)

class DataSnapshot internal constructor(val key: String?, private val data: Any?) {
    /** A leaf's value, or a map of a node's children. */
    val value: Any? get() = data

    val children: Iterable<DataSnapshot>
        get() = (data as? Map<*, *>)?.map { (k, v) -> DataSnapshot(k as String, v) } ?: emptyList()

    /**
     * Converts through Gson rather than Firebase's own class mapper. value also gives numbers as
     * they were written, so an Int stays an Int where Firebase gives a Long.
     */
    fun <T> getValue(type: Class<T>): T? = data?.let { gson.fromJson(gson.toJsonTree(it), type) }

    private companion object {
        val gson = Gson()
    }
}

class DatabaseReference internal constructor(
    private val database: FirebaseDatabase,
    private val path: List<String>
) {
    fun child(path: String) = DatabaseReference(database, this.path + FirebaseDatabase.split(path))

    /**
     * Any value but a Map is stored as the object itself, whereas Firebase turns an object such as
     * a data class into child nodes.
     */
    fun setValue(value: Any?): Task<Void> {
        write(path, value)
        return changed()
    }

    fun updateChildren(children: Map<*, *>): Task<Void> {
        for ((key, value) in children) write(path + FirebaseDatabase.split(key.toString()), value)
        return changed()
    }

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.listeners.add(path to listener)
        deliver(listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        database.listeners.removeAll { it.first == path && it.second === listener }
    }

    private fun write(at: List<String>, value: Any?) {
        var node: TreeMap<String, Any> = database.root
        for (key in at.dropLast(1)) {
            @Suppress("UNCHECKED_CAST")
            node = node[key] as? TreeMap<String, Any> ?: TreeMap<String, Any>().also { node[key] = it }
        }
        val stored = toTree(value)
        if (stored == null) node.remove(at.last()) else node[at.last()] = stored
    }

    private fun toTree(value: Any?): Any? {
        if (value !is Map<*, *>) return value
        val tree = TreeMap<String, Any>()
        for ((k, v) in value) toTree(v)?.let { tree[k.toString()] = it }
        return tree.ifEmpty { null }
    }

    /** Tells every listener at, above or below the written node; the write's Task completes after. */
    private fun changed(): Task<Void> {
        for ((at, listener) in database.listeners.toList()) {
            val n = minOf(at.size, path.size)
            if (at.subList(0, n) == path.subList(0, n)) DatabaseReference(database, at).deliver(listener)
        }
        return Tasks.forResult(null)
    }

    private fun deliver(listener: ValueEventListener) {
        var node: Any? = database.root
        for (key in path) node = (node as? Map<*, *>)?.get(key)
        val snapshot = DataSnapshot(path.lastOrNull(), copy(node))
        main.post { listener.onDataChange(snapshot) }
    }

    private fun copy(node: Any?): Any? =
        if (node is Map<*, *>) node.mapValuesTo(LinkedHashMap()) { copy(it.value) } else node

    private companion object {
        val main = Handler(Looper.getMainLooper())
    }
}
