/*
 * Tests ProfileRepository against Firestore and Storage, both reset before each test.
 * getOrCreateProfile creates a missing profile and fills in only the fields an existing one lacks.
 * uploadProfilePhoto returns file: URLs whose files removePhoto deletes, and removePhoto also
 * rewrites photos and primaryPhotoIndex in userProfiles. stored reads u's document back through
 * UserProfile.fromMap.
 */
package com.zenmevo.data

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.zenmevo.get
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.URI

/** ProfileRepository: create-on-miss with backfill, and removing photos without losing the main one or the last one. */
@RunWith(RobolectricTestRunner::class)
class ProfileRepositoryTest {
    private val db get() = FirebaseFirestore.getInstance()
    private val repo = ProfileRepository()

    @Before
    fun reset() {
        FirebaseFirestore.reset()
        FirebaseStorage.reset()
    }

    private fun ref(uid: String) = db.collection("userProfiles").document(uid)
    private fun stored(uid: String) = UserProfile.fromMap(uid, ref(uid).get().get().data!!)
    /**
     * Overwrites u's profile with exactly these photos and this main index, so each removal case
     * starts from a known state.
     */
    private fun photos(vararg urls: String, primary: Int) =
        ref("u").set(mapOf("name" to "Ann", "photos" to urls.toList(), "primaryPhotoIndex" to primary)).get()

    @Test
    fun getOrCreateMakesAMissingProfileAndBackfillsOnlyAbsentFields() = runBlocking<Unit> {
        val made = repo.getOrCreateProfile("new")
        // A new profile gets a randomSortId in 0..1, the same value is stored, and createdAt is
        // set.
        assertTrue(made.randomSortId in 0.0..1.0)
        assertEquals(made.randomSortId, stored("new").randomSortId, 0.0)
        assertTrue(stored("new").createdAt != null)
        // An existing document keeps its values, such as randomSortId 0.75, while absent fields
        // are added: totalDonationAmount 0.0 and genderIdentity "Prefer not to say".
        ref("old").set(mapOf("name" to "Ann", "randomSortId" to 0.75)).get()
        val old = repo.getOrCreateProfile("old")
        assertEquals("Ann" to 0.75, old.name to old.randomSortId)
        val doc = ref("old").get().get()
        assertEquals(0.75, doc.getDouble("randomSortId")!!, 0.0)
        assertEquals(0.0, doc.getDouble("totalDonationAmount")!!, 0.0)
        assertEquals("Prefer not to say", doc.getString("genderIdentity"))
    }

    @Test
    fun removePhotoKeepsTheMainPhotoAndNeverTheLast() = runBlocking<Unit> {
        // Three uploads give three file URLs; "d" is a plain string with no file behind it.
        val urls = List(3) { repo.uploadProfilePhoto("u", byteArrayOf(it.toByte())) }
        val (a, b, c) = urls
        photos(a, b, c, "d", primary = 2)
        // A URL that is not in the list changes nothing.
        repo.removePhoto("u", "file:///elsewhere.jpg")
        assertEquals(listOf(a, b, c, "d"), stored("u").photos)
        // Removing a photo before the main one shifts the index, so it still shows c; the stored file goes.
        repo.removePhoto("u", b)
        assertEquals(listOf(a, c, "d") to 1, stored("u").let { it.photos to it.primaryPhotoIndex })
        assertFalse(File(URI(b)).exists())
        assertTrue(File(URI(a)).exists())
        // Removing the main photo makes the first one main.
        repo.removePhoto("u", c)
        assertEquals(listOf(a, "d") to 0, stored("u").let { it.photos to it.primaryPhotoIndex })
        // Removing "d" leaves only a. Removing a is then refused because it is the last photo, and
        // its file stays.
        repo.removePhoto("u", "d")
        repo.removePhoto("u", a)
        assertEquals(listOf(a), stored("u").photos)
        assertTrue(File(URI(a)).exists())
        // Every copy of a URL goes; the index is kept in range.
        photos("x", "x", "y", primary = 2)
        // Both "x" entries go, leaving one photo, so the index 2 falls back to 0.
        repo.removePhoto("u", "x")
        assertEquals(listOf("y") to 0, stored("u").let { it.photos to it.primaryPhotoIndex })
    }
}
