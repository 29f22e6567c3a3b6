/*
 * Tests the JavaScript bridges MainActivity registers on its WebView by calling their objects
 * directly. The blob download bridge must decode base-64 and save each file through MediaStore
 * into the collection that fits its MIME type. It must also show the matching toast, or a failure
 * toast for bad input. The orientation bridge must lock portrait, leave that lock in place for a
 * landscape request, and free it again. A later rotation must keep the same activity and page.
 */
package com.elvitec.elvitec

import android.content.ContentUris
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import com.elvitec.elvitec.utils.OrientationHandler
import com.elvitec.elvitec.utils.WebViewBlobHandler
import host.idle
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class BridgesTest : AppTest() {
    /**
     * Looks a row up by display name and reads the stored bytes back; null when no row matches.
     */
    private fun saved(collection: Uri, name: String): ByteArray? =
        context.contentResolver.query(collection, arrayOf(MediaStore.MediaColumns._ID),
            "${MediaStore.MediaColumns.DISPLAY_NAME} = ?", arrayOf(name), null)?.use { row ->
            if (!row.moveToFirst()) null
            else context.contentResolver.openInputStream(ContentUris.withAppendedId(collection, row.getLong(0)))!!.readBytes()
        }

    @Test
    fun blobDownloadsAreSavedThroughMediaStoreWithTheirToasts() {
        val activity = launch()
        val blob = shadowOf(activity.webView).getJavascriptInterface("blobDownload") as WebViewBlobHandler
        // Encodes without line breaks, runs the posted save, and returns the newest toast text.
        fun download(bytes: ByteArray, mimeType: String, name: String): String {
            blob.handleDownload(Base64.encodeToString(bytes, Base64.NO_WRAP), mimeType, name)
            idle()
            return ShadowToast.getTextOfLatestToast()
        }

        // A real 4x4 PNG is built so the image path gets decodable data; only the row's presence
        // under the .jpg name is checked, not its bytes.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        assertEquals(context.getString(R.string.photo_downloaded), download(png, "image/png", "snapshot"))
        assertNotNull(saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "snapshot.jpg"))

        val clip = byteArrayOf(0, 0, 0, 24, 102, 116, 121, 112)
        assertEquals(context.getString(R.string.video_downloaded), download(clip, "video/mp4", "clip"))
        // Video bytes must come back unchanged under the name with .mp4 added.
        assertArrayEquals(clip, saved(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4"))

        val report = "%PDF-1.4".toByteArray()
        // A name that already ends in .pdf is kept as given, and the file lands in Downloads.
        assertEquals(context.getString(R.string.file_downloaded), download(report, "application/pdf", "report.pdf"))
        assertArrayEquals(report, saved(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "report.pdf"))

        // Input that is not base-64 saves nothing and must show the failure toast with its reason.
        blob.handleDownload("not base64!", "image/png", "broken")
        idle()
        assertEquals(context.getString(R.string.download_failed, "bad base-64"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theOrientationBridgeLocksPortraitOrFreesItAndARotationKeepsThePage() {
        val activity = launch()
        val orientation = shadowOf(activity.webView).getJavascriptInterface("orientationHandler") as OrientationHandler
        orientation.setOrientation("portrait")
        idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.get().requestedOrientation)
        orientation.setOrientation("landscape")
        idle()
        // A landscape request after portrait leaves the portrait lock in place.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.get().requestedOrientation)
        orientation.setOrientation("any")
        idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.get().requestedOrientation)

        // A page is loaded first so the rotation can be checked to keep it.
        activity.webView.loadUrl("https://portal.example/cameras/1.2")
        val shown = activity.get()
        RuntimeEnvironment.setQualifiers("+land")
        activity.configurationChange()
        idle()
        // The same activity instance after the change shows the rotation was handled without
        // recreating the activity.
        assertSame(shown, activity.get())
        assertEquals("https://portal.example/cameras/1.2", activity.url)
    }
}
