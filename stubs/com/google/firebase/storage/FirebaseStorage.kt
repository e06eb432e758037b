// Stand-in for Firebase Storage, a server that can't be reached here: each upload is kept as a file
// in the app's own files, and its download URL is that file's URI. Only the members the app calls.
package com.google.firebase.storage

import android.app.ActivityThread
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException

class FirebaseStorage private constructor() {
    val reference: StorageReference get() = StorageReference("")

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance(): FirebaseStorage = instance
    }
}

class StorageReference internal constructor(private val path: String) {
    private val file: File
        get() = File(ActivityThread.currentApplication().filesDir, "storage/$path")

    fun child(path: String) = StorageReference(if (this.path.isEmpty()) path else "${this.path}/$path")

    fun putFile(uri: Uri): Task<StorageReference> = try {
        val bytes = ActivityThread.currentApplication().contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        file.parentFile!!.mkdirs()
        file.writeBytes(bytes)
        Tasks.forResult(this)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    val downloadUrl: Task<Uri>
        get() = if (file.isFile) Tasks.forResult(Uri.fromFile(file))
        else Tasks.forException(FileNotFoundException("Object does not exist at location $path"))
}
