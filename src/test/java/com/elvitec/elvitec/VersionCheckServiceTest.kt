/*
 * Checks that a server answering 500, or no server at all, never makes VersionCheckService report
 * a new version, and that it keeps the version stored from the last good reply.
 */
package com.elvitec.elvitec

import com.elvitec.elvitec.services.VersionCheckService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class VersionCheckServiceTest : AppTest() {
    @Test
    fun serverErrorsAndUnreachableServersNeverAskForAReloadAndKeepTheStoredVersion() = runBlocking {
        // The handler lambda reads status on every request, so setting it to 500 changes the later
        // replies of the same server.
        var status = 200
        val server = versionServer { status to "7" }
        val base = "http://127.0.0.1:${server.address.port}/"
        val service = VersionCheckService(context)
        try {
            assertFalse(service.checkForNewVersion(base).hasNewVersion)
            status = 500
            val failed = service.checkForNewVersion(base)
            assertFalse(failed.hasNewVersion)
            // Only the earlier 200 reply can have stored 7, so the failed check kept it.
            assertEquals("7", failed.lastVersion)
        } finally {
            server.stop(0)
        }
        // The server has stopped, so nothing answers at this address any more.
        val unreachable = service.checkForNewVersion(base)
        assertFalse(unreachable.hasNewVersion)
        assertEquals("7", unreachable.lastVersion)
    }
}
