// Stand-in for Firebase Storage: objects are files under a temp folder, for running and testing without Google's servers.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.io.File
import java.nio.file.Files

class FirebaseStorage private constructor() {
    internal val lock = Any()
    internal val root: File by lazy { Files.createTempDirectory("storage-stand-in").toFile() }

    val reference: StorageReference get() = StorageReference(this, "")

    /** Maps a download URL (a file: Uri under the temp folder) back to its reference. */
    fun getReferenceFromUrl(fullUrl: String): StorageReference {
        val file = Uri.parse(fullUrl).path?.let(::File)
        require(Uri.parse(fullUrl).scheme == "file" && file != null && file.startsWith(root)) { "The storage Uri is not from this bucket: $fullUrl" }
        return StorageReference(this, file.relativeTo(root).invariantSeparatorsPath)
    }

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic fun getInstance(): FirebaseStorage = instance

        /** Stand-in only: deletes every stored object. */
        fun reset() = with(instance) { synchronized(lock) { root.listFiles()?.forEach { it.deleteRecursively() } } }
    }
}

class StorageReference internal constructor(private val storage: FirebaseStorage, val path: String) {
    private val file get() = File(storage.root, path)

    fun child(pathString: String) =
        StorageReference(storage, (path.split('/') + pathString.split('/')).filter { it.isNotEmpty() }.joinToString("/"))

    /**
     * Writes the bytes synchronously and returns a Task that is already complete, whereas Firebase
     * returns an UploadTask that uploads in the background and can report progress or be
     * cancelled.
     */
    fun putBytes(bytes: ByteArray): Task<UploadTask.TaskSnapshot> {
        synchronized(storage.lock) { file.parentFile?.mkdirs(); file.writeBytes(bytes) }
        return Tasks.forResult(UploadTask.TaskSnapshot())
    }

    /** A file: Uri of the stored bytes. */
    val downloadUrl: Task<Uri>
        get() = synchronized(storage.lock) { if (file.isFile) Tasks.forResult(Uri.fromFile(file)) else notFound() }

    fun delete(): Task<Void> = synchronized(storage.lock) { if (file.isFile && file.delete()) Tasks.forResult(null) else notFound() }

    private fun <T> notFound(): Task<T> = Tasks.forException(
        StorageException("Object does not exist at location.", StorageException.ERROR_OBJECT_NOT_FOUND))
}

class UploadTask private constructor() {
    class TaskSnapshot internal constructor()
}

class StorageException internal constructor(message: String, val errorCode: Int) : FirebaseException(message) {
    companion object {
        const val ERROR_OBJECT_NOT_FOUND = -13010
    }
}
