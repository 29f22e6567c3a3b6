/*
 * Takes files that page JavaScript hands over as base64 text, decodes them, and stores videos
 * under Movies, images under Pictures and everything else under Downloads. On API 29 and above
 * each file is inserted through MediaStore; below that it is written straight into the public
 * directory and passed to the media scanner. Each save path reports success or failure with a
 * toast posted to the main thread.
 */
package com.elvitec.elvitec.utils

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.JavascriptInterface
import android.widget.Toast
import com.elvitec.elvitec.R
import java.io.File
import java.io.FileOutputStream

class WebViewBlobHandler(private val context: Context) {
    
    /**
     * Routing checks "video" before "image", case-insensitively, so "video/mp4" goes to Movies,
     * "image/png" to Pictures and "application/pdf" to Downloads. Invalid base64 throws and is
     * handled by the catch below; the save helpers catch their own errors, so those never reach
     * it.
     */
    @JavascriptInterface
    fun handleDownload(base64Data: String, mimeType: String, filename: String) {
        println("WebViewBlobHandler: Received download request - Type: $mimeType, Filename: $filename")
        
        try {
            val data = Base64.decode(base64Data, Base64.DEFAULT)
            
            when {
                mimeType.contains("video", ignoreCase = true) -> saveVideoToGallery(data, filename)
                mimeType.contains("image", ignoreCase = true) -> saveImageToGallery(data, filename)
                else -> saveFileToDownloads(data, filename, mimeType)
            }
        } catch (e: Exception) {
            println("Error handling blob download: ${e.message}")
            val errorMessage = context.getString(R.string.download_failed, e.message)
            showToast(errorMessage)
        }
    }
    
    /**
     * Every image is re-encoded as JPEG at quality 90, whatever format arrived; bytes that do not
     * decode give a null bitmap, the save then throws, and the failure toast is shown.
     */
    private fun saveImageToGallery(data: ByteArray, filename: String) {
        try {
            // Convert data to bitmap
            val bitmap = android.graphics.BitmapFactory.decodeByteArray(data, 0, data.size)
            
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // Android 10+ - use MediaStore
                saveImageWithMediaStore(bitmap, filename)
            } else {
                // Older versions - use legacy method
                saveImageLegacy(bitmap, filename)
            }
            
            showToast(context.getString(R.string.photo_downloaded))
        } catch (e: Exception) {
            println("Error saving image: ${e.message}")
            showToast(context.getString(R.string.failed_save_photo))
        }
    }
    
    /**
     * Video bytes are written unchanged; only the name extension and the recorded MIME type are
     * set to mp4.
     */
    private fun saveVideoToGallery(data: ByteArray, filename: String) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // Android 10+ - use MediaStore
                saveVideoWithMediaStore(data, filename)
            } else {
                // Older versions - use legacy method
                saveVideoLegacy(data, filename)
            }
            
            showToast(context.getString(R.string.video_downloaded))
        } catch (e: Exception) {
            println("Error saving video: ${e.message}")
            showToast(context.getString(R.string.failed_save_video))
        }
    }
    
    /**
     * Anything not matched as video or image keeps its own MIME type and the filename as given,
     * with no extension added.
     */
    private fun saveFileToDownloads(data: ByteArray, filename: String, mimeType: String) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // Android 10+ - use MediaStore Downloads
                saveFileWithMediaStore(data, filename, mimeType)
            } else {
                // Older versions - use legacy Downloads folder
                saveFileLegacy(data, filename)
            }
            
            showToast(context.getString(R.string.file_downloaded))
        } catch (e: Exception) {
            println("Error saving file: ${e.message}")
            showToast(context.getString(R.string.failed_save_file))
        }
    }
    
    /**
     * The entry is created under Pictures by relative path; if insert or openOutputStream returns
     * null, nothing is written and no exception is raised.
     */
    private fun saveImageWithMediaStore(bitmap: android.graphics.Bitmap, filename: String) {
        val contentResolver: ContentResolver = context.contentResolver
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, ensureExtension(filename, "jpg"))
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
        
        val imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
        imageUri?.let { uri ->
            contentResolver.openOutputStream(uri)?.use { outputStream ->
                bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, outputStream)
            }
        }
    }
    
    private fun saveVideoWithMediaStore(data: ByteArray, filename: String) {
        val contentResolver: ContentResolver = context.contentResolver
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, ensureExtension(filename, "mp4"))
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES)
        }
        
        val videoUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)
        videoUri?.let { uri ->
            contentResolver.openOutputStream(uri)?.use { outputStream ->
                outputStream.write(data)
            }
        }
    }
    
    private fun saveFileWithMediaStore(data: ByteArray, filename: String, mimeType: String) {
        val contentResolver: ContentResolver = context.contentResolver
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        
        val fileUri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
        fileUri?.let { uri ->
            contentResolver.openOutputStream(uri)?.use { outputStream ->
                outputStream.write(data)
            }
        }
    }
    
    /**
     * Writes straight into the public Pictures directory, replacing any existing file of that
     * name, then asks the media scanner to index it.
     */
    private fun saveImageLegacy(bitmap: android.graphics.Bitmap, filename: String) {
        val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val imageFile = resolveInDirectory(picturesDir, ensureExtension(filename, "jpg"))
        
        FileOutputStream(imageFile).use { outputStream ->
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, outputStream)
        }
        
        // Notify media scanner
        MediaScannerConnection.scanFile(context, arrayOf(imageFile.absolutePath), arrayOf("image/jpeg"), null)
    }
    
    private fun saveVideoLegacy(data: ByteArray, filename: String) {
        val moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
        val videoFile = resolveInDirectory(moviesDir, ensureExtension(filename, "mp4"))
        
        FileOutputStream(videoFile).use { outputStream ->
            outputStream.write(data)
        }
        
        // Notify media scanner
        MediaScannerConnection.scanFile(context, arrayOf(videoFile.absolutePath), arrayOf("video/mp4"), null)
    }
    
    private fun saveFileLegacy(data: ByteArray, filename: String) {
        val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val file = resolveInDirectory(downloadsDir, filename)
        
        FileOutputStream(file).use { outputStream ->
            outputStream.write(data)
        }
        
        // Notify media scanner
        MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), null, null)
    }
    
    /**
     * Canonicalizes both paths and requires the result to lie strictly below the directory. With
     * base "/d", "a/../b.pdf" resolves to "/d/b.pdf" and passes, while "../b.pdf" resolves to
     * "/b.pdf" and throws. An empty name resolves to "/d" itself and also throws. The caller's
     * catch turns the exception into its failure toast.
     */
    private fun resolveInDirectory(directory: File, name: String): File {
        val base = directory.canonicalFile
        val file = File(base, name).canonicalFile
        // The trailing separator stops a sibling such as "/d2/x" from counting as inside "/d".
        if (!file.path.startsWith(base.path + File.separator)) {
            throw IllegalArgumentException("Invalid file name: $name")
        }
        return file
    }
    
    /**
     * Any dot anywhere counts as an extension: "clip" becomes "clip.mp4", while "v1.2" is kept
     * unchanged.
     */
    private fun ensureExtension(filename: String, defaultExtension: String): String {
        return if (filename.contains(".")) {
            filename
        } else {
            "$filename.$defaultExtension"
        }
    }
    
    /**
     * Toasts need a Looper thread, and bridge calls arrive on a worker thread, so the toast is
     * posted to the main looper.
     */
    private fun showToast(message: String) {
        // Run on main thread
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
}
