package ren.ahren.motomaintenance

import android.net.Uri
import java.io.File

/**
 * Both URIs are nullable, so a plan may keep nothing and delete nothing.
 */
data class MotorcyclePhotoPersistPlan(
    val uriToKeep: String?,
    val ownedUriToDelete: String?,
)

/**
 * The photo stored as storedName under filesDir is kept only once the state holding it is saved.
 * After a failed save the previous URI stays and the new copy is the one to delete. An owned
 * previous photo that was replaced is deleted; a photo the app does not own never is.
 */
internal fun motorcyclePhotoPersistPlan(
    filesDir: File,
    previousUri: String,
    storedName: String?,
    saved: Boolean,
): MotorcyclePhotoPersistPlan {
    val previous = previousUri.takeIf { it.isNotBlank() }
    val storedUri = storedName?.let { Uri.fromFile(File(filesDir, it)).toString() }
        ?: return MotorcyclePhotoPersistPlan(uriToKeep = previous, ownedUriToDelete = null)
    return if (saved) {
        MotorcyclePhotoPersistPlan(
            uriToKeep = storedUri,
            ownedUriToDelete = previous?.takeIf { it != storedUri && ownedMotorcyclePhotoFile(filesDir, it) != null },
        )
    } else {
        MotorcyclePhotoPersistPlan(uriToKeep = previous, ownedUriToDelete = storedUri)
    }
}

/**
 * Deletes the photo behind uri only when it is a file directly under filesDir.
 */
internal fun deleteOwnedMotorcyclePhoto(filesDir: File, uri: String): Boolean =
    ownedMotorcyclePhotoFile(filesDir, uri)?.delete() ?: false

// A file URI whose file lies directly under filesDir, where stored photos are written.
private fun ownedMotorcyclePhotoFile(filesDir: File, uri: String): File? {
    val parsed = Uri.parse(uri)
    if (parsed.scheme != "file") return null
    val file = File(parsed.path ?: return null)
    return file.takeIf { it.canonicalFile.parentFile == filesDir.canonicalFile }
}
