package com.zenmevo.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.tasks.await
import java.util.UUID

/**
 * Single source of truth for `userProfiles/{uid}` and its photos in Storage.
 *
 * Photos live under `profilePhotos/{uid}/{uuid}.jpg`. Deletes also remove the
 * underlying Storage object.
 */
class ProfileRepository(
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val storage: FirebaseStorage = FirebaseStorage.getInstance(),
) {
    private fun profileRef(userId: String) =
        db.collection("userProfiles").document(userId)

    /** Loads the profile, creating one with defaults if it doesn't exist yet.
     *  We always use `set` (not `update`) on the create-on-miss path so a
     *  missing doc gets materialized correctly the first time. */
    suspend fun getOrCreateProfile(userId: String): UserProfile {
        val ref = profileRef(userId)
        val snap = ref.get().await()
        if (!snap.exists()) {
            val defaults = UserProfile.defaults(userId)
            val writeMap = defaults.toMap().toMutableMap()
            writeMap["createdAt"] = FieldValue.serverTimestamp()
            writeMap["updatedAt"] = FieldValue.serverTimestamp()
            ref.set(writeMap).await()
            return defaults
        }
        val raw = snap.data ?: emptyMap()
        val profile = UserProfile.fromMap(userId, raw)

        // Backfill any missing fields without clobbering existing values.
        val fixMap = mutableMapOf<String, Any>()
        // A value is drawn only when the field is absent, so an existing sort key is never
        // replaced.
        if (raw["randomSortId"] == null) fixMap["randomSortId"] = Math.random()
        if (raw["totalDonationAmount"] == null) fixMap["totalDonationAmount"] = 0.0
        if (raw["genderIdentity"] == null) fixMap["genderIdentity"] = "Prefer not to say"
        if (fixMap.isEmpty()) return profile
        ref.update(fixMap).await()
        // fixMap only holds values just written, so fields it lacks keep the values read from the
        // snapshot.
        val randomVal = fixMap["randomSortId"] as? Double ?: profile.randomSortId
        val totalVal = fixMap["totalDonationAmount"] as? Double ?: profile.totalDonationAmount
        return profile.copy(
            randomSortId = randomVal,
            totalDonationAmount = totalVal,
        )
    }

    /** Field-level update. Always stamps `updatedAt`. */
    suspend fun updateProfile(userId: String, updates: Map<String, Any>) {
        val payload = updates.toMutableMap()
        payload["updatedAt"] = FieldValue.serverTimestamp()
        // update fails when the document does not exist.
        profileRef(userId).update(payload).await()
    }

    /** Whole-object save, merged into the existing document. */
    suspend fun saveProfile(userId: String, profile: UserProfile) {
        val map = profile.toMap().toMutableMap()
        map["updatedAt"] = FieldValue.serverTimestamp()
        // Merge leaves fields absent from toMap() untouched and creates the document if it is
        // missing.
        profileRef(userId).set(map, SetOptions.merge()).await()
    }

    /** Uploads a JPEG byte array to `profilePhotos/{uid}/{uuid}.jpg` and
     *  returns the download URL. */
    suspend fun uploadProfilePhoto(userId: String, jpegBytes: ByteArray): String {
        // A random name per upload keeps a new photo from overwriting an earlier one.
        val filename = "${UUID.randomUUID()}.jpg"
        val ref = storage.reference.child("profilePhotos/$userId/$filename")
        ref.putBytes(jpegBytes).await()
        val url = ref.downloadUrl.await()
        return url.toString()
    }

    /** Cached placeholder URL from `Placeholder_Avatar.png`; looked up once. */
    private var cachedPlaceholderUrl: String? = null
    private var placeholderLookupDone = false
    suspend fun placeholderAvatarUrl(): String? {
        if (placeholderLookupDone) return cachedPlaceholderUrl
        // The flag is set before the lookup, so a failed lookup is cached as null and not retried.
        placeholderLookupDone = true
        cachedPlaceholderUrl = try {
            storage.reference.child("Placeholder_Avatar.png").downloadUrl.await().toString()
        } catch (_: Exception) {
            null
        }
        return cachedPlaceholderUrl
    }

    /** Adds the URL to the array (no-op if already present). */
    suspend fun addPhoto(userId: String, photoUrl: String) {
        profileRef(userId).update(
            mapOf(
                "photos" to FieldValue.arrayUnion(photoUrl),
                "updatedAt" to FieldValue.serverTimestamp(),
            )
        ).await()
    }

    /** Refuses to remove the last photo. Fixes `primaryPhotoIndex` so it
     *  never points past the end of the array, and best-effort deletes the
     *  underlying Storage object. */
    suspend fun removePhoto(userId: String, photoUrl: String) {
        val profile = getOrCreateProfile(userId)
        val photos = profile.photos
        val indexToRemove = photos.indexOf(photoUrl)
        // A URL not in the list causes no write and no Storage delete.
        if (indexToRemove == -1) return
        // Removing the only photo would leave none, so this returns without writing anything.
        if (photos.size <= 1) return

        val newPhotos = photos.filterNot { it == photoUrl }
        var newPrimary = profile.primaryPhotoIndex
        when {
            indexToRemove == profile.primaryPhotoIndex -> newPrimary = 0
            // Shifts the index so it keeps pointing at the same photo, e.g. [a,b,c] with primary
            // 2, removing b gives primary 1, still c.
            indexToRemove < profile.primaryPhotoIndex -> newPrimary = profile.primaryPhotoIndex - 1
        }
        // filterNot drops every copy of the URL, e.g. [a,a,b] with primary 2, removing a gives 1,
        // clamped to 0 for [b].
        newPrimary = if (newPhotos.isEmpty()) 0 else newPrimary.coerceIn(0, newPhotos.size - 1)

        profileRef(userId).update(
            mapOf(
                "photos" to newPhotos,
                "primaryPhotoIndex" to newPrimary,
                "updatedAt" to FieldValue.serverTimestamp(),
            )
        ).await()

        // Best-effort storage cleanup; failures (e.g. a missing object) are ignored.
        try {
            // Runs only after the Firestore write succeeds, so a failed update leaves the Storage
            // object in place.
            storage.getReferenceFromUrl(photoUrl).delete().await()
        } catch (_: Exception) {}
    }

    /** Update the primary photo index. */
    suspend fun setPrimaryPhoto(userId: String, index: Int) {
        profileRef(userId).update(
            mapOf(
                "primaryPhotoIndex" to index,
                "updatedAt" to FieldValue.serverTimestamp(),
            )
        ).await()
    }
}
