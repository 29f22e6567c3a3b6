/*
 * Keeps track of the version string a server reports, so the app can tell when it has changed
 * since the last check. checkForNewVersion runs a GET for the plain-text version on the IO
 * dispatcher and compares the reply with the value saved last time. It then saves the new value,
 * so each check is measured against the one before it. The saved value sits in encrypted shared
 * preferences, with plain private preferences used if those can't be built. Every network or
 * parsing failure gives back a result with hasNewVersion false and nothing written.
 */
package com.elvitec.elvitec.services

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Service for checking app version from a remote server
 * Handles version comparison and storage
 */
class VersionCheckService(private val context: Context) {
    
    /**
     * PREFS_NAME names both the encrypted and the fallback preferences file, and VERSION_ENDPOINT
     * is added to the base URL to form the request address.
     */
    companion object {
        private const val PREFS_NAME = "version_prefs"
        private const val KEY_LAST_VERSION = "last_version"
        private const val VERSION_ENDPOINT = "/version"
    }
    
    /**
     * Built when the service is constructed; any exception from creating the key or the encrypted
     * file falls back to ordinary MODE_PRIVATE preferences with the same name, so the rest of the
     * class uses one SharedPreferences either way.
     */
    private val sharedPreferences: SharedPreferences = try {
        // Use EncryptedSharedPreferences for security
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        
        EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (e: Exception) {
        android.util.Log.w("VersionCheckService", "Failed to create EncryptedSharedPreferences, falling back to regular SharedPreferences", e)
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
    
    /**
     * Checks if there's a new version available
     * @param baseUrl The base URL of the server
     * @return VersionCheckResult containing the result and current version
     */
    suspend fun checkForNewVersion(baseUrl: String): VersionCheckResult = withContext(Dispatchers.IO) {
        try {
            val versionUrl = "${baseUrl.trimEnd('/')}$VERSION_ENDPOINT"
            System.out.println("VersionCheckService: Checking version at: $versionUrl")
            
            val url = URL(versionUrl)
            val connection = url.openConnection() as HttpURLConnection
            
            connection.apply {
                requestMethod = "GET"
                connectTimeout = 10000 // 10 seconds
                readTimeout = 10000
                setRequestProperty("User-Agent", "ElvitecAndroid")
            }
            
            // Reading responseCode is what actually connects and sends the request, so timeouts
            // and unreachable hosts throw here and reach the IOException branch.
            val responseCode = connection.responseCode
            System.out.println("VersionCheckService: Response code: $responseCode")
            
            // Only status 200 is treated as a version reply; any other code leaves the stored
            // version untouched.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                System.out.println("VersionCheckService: Response: $response")
                
                // Trimming drops surrounding whitespace such as a trailing newline, so a reply of
                // "1.4\n" matches a stored "1.4".
                val currentVersion = response.trim()
                val lastVersion = getLastStoredVersion()
                
                System.out.println("VersionCheckService: Current version: $currentVersion, Last stored: $lastVersion")
                
                // Any difference in the string counts as new, with no ordering: stored null gives
                // false on the first run, stored "1.3" with reply "1.4" gives true, and so does
                // "1.4" back to "1.3". The comparison runs before storeVersion, so a second call
                // with the same reply gives false.
                val hasNewVersion = lastVersion != null && currentVersion != lastVersion
                
                // Store the current version for next check
                storeVersion(currentVersion)
                
                VersionCheckResult(
                    hasNewVersion = hasNewVersion,
                    currentVersion = currentVersion,
                    lastVersion = lastVersion
                )
            } else {
                // Nothing is stored on this path, so the next successful check still compares
                // against the older saved value.
                System.out.println("VersionCheckService: HTTP error: $responseCode")
                connection.disconnect()
                // Return no new version on error
                VersionCheckResult(
                    hasNewVersion = false,
                    currentVersion = null,
                    lastVersion = getLastStoredVersion()
                )
            }
        } catch (e: IOException) {
            // MalformedURLException and SocketTimeoutException are IOException subclasses, so a
            // bad baseUrl or a 10-second timeout ends up here.
            System.out.println("VersionCheckService: Network error: ${e.message}")
            // Return no new version on network error
            VersionCheckResult(
                hasNewVersion = false,
                currentVersion = null,
                lastVersion = getLastStoredVersion()
            )
        } catch (e: Exception) {
            // Catches other failures, for example a ClassCastException when the URL scheme opens a
            // connection that is not an HttpURLConnection.
            System.out.println("VersionCheckService: Unexpected error: ${e.message}")
            // Return no new version on any error
            VersionCheckResult(
                hasNewVersion = false,
                currentVersion = null,
                lastVersion = getLastStoredVersion()
            )
        }
    }
    
    /**
     * Gets the last stored version from preferences
     */
    private fun getLastStoredVersion(): String? {
        // Returns null until a first successful check has stored a value, and again after
        // clearStoredVersion.
        return sharedPreferences.getString(KEY_LAST_VERSION, null)
    }
    
    /**
     * Stores the current version in preferences
     */
    private fun storeVersion(version: String) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later read in the same process already sees the new value.
        sharedPreferences.edit()
            .putString(KEY_LAST_VERSION, version)
            .apply()
        System.out.println("VersionCheckService: Stored version: $version")
    }
    
    /**
     * Clears the stored version
     */
    fun clearStoredVersion() {
        // After this, the next successful check returns hasNewVersion false and saves the fetched
        // version again as the new baseline.
        sharedPreferences.edit()
            .remove(KEY_LAST_VERSION)
            .apply()
        System.out.println("VersionCheckService: Cleared stored version")
    }
    
    /**
     * Result of version check operation
     */
    data class VersionCheckResult(
        val hasNewVersion: Boolean,
        val currentVersion: String?,
        val lastVersion: String?
    )
}
