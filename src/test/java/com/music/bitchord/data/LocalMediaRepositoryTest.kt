/*
 * Checks that LocalMediaRepository lists device audio only once READ_MEDIA_AUDIO is granted.
 * DeviceMedia is registered under MediaStore.AUTHORITY, so the repository's queries reach its two
 * rows. The test then checks the titles, the artist, the formatted duration and the content URI
 * built from a row's _id.
 */
package com.music.bitchord.data

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocalMediaRepositoryTest {
    /** The device's MediaStore holding two music files; a delete drops the file. */
    class DeviceMedia : ContentProvider() {
        /**
         * Each row maps column names to values; query copies only the requested columns, in
         * projection order, and a column a row lacks becomes null.
         */
        val rows = mutableListOf(
            mapOf("_id" to 7L, "title" to "Harbour Lights", "artist" to "Tide Band", "album" to "Shore", "album_id" to 3L, "duration" to 185_000L),
            mapOf("_id" to 9L, "title" to "Morning", "artist" to "Solo", "album" to "Days", "album_id" to 4L, "duration" to 62_000L),
        )

        /**
         * Selection, arguments and sort order are ignored, so every query returns all rows in list
         * order, which fixes the title order asserted below.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(projection).apply { rows.forEach { row -> addRow(projection!!.map { row[it] }) } }

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        /**
         * Removes the row whose _id equals the URI's trailing ID and reports 1 deleted row, or 0
         * when no row matched.
         */
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = if (rows.removeIf { it["_id"] == ContentUris.parseId(uri) }) 1 else 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun localMusicListsTheDevicesAudioOnlyWithPermission() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        // create(MediaStore.AUTHORITY) registers DeviceMedia, so content resolver calls for that
        // authority are answered by it.
        Robolectric.buildContentProvider(DeviceMedia::class.java).create(MediaStore.AUTHORITY)

        assertFalse(LocalMediaRepository.hasStoragePermission(app))
        // Without the permission, getLocalMusic gives an empty list instead of failing.
        assertTrue(LocalMediaRepository.getLocalMusic(app).isEmpty())

        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        val songs = LocalMediaRepository.getLocalMusic(app)
        assertEquals(listOf("Harbour Lights", "Morning"), songs.map { it.title })
        assertEquals("Tide Band", songs[0].artist)
        // 185_000 ms is 185 s, that is 3 min 5 s, shown as "3:05".
        assertEquals("3:05", songs[0].durationText)
        // The URI is the external audio collection followed by the row's _id of 7.
        assertEquals("content://media/external/audio/media/7", songs[0].localUri)
    }
}
