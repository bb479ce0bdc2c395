package com.galtelor.app

import android.content.Context
import android.view.View
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import com.galtelor.stubs.PortalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var portal: PortalServer

    @Before fun startPortal() { portal = PortalServer() }
    @After fun stopPortal() { portal.close(); GaltelorUniversalCastManager.stopDiscovery() }

    @Test
    fun startShowsLoginWithSavedCredentials() {
        RuntimeEnvironment.getApplication().getSharedPreferences("Cine6ixPrefs", Context.MODE_PRIVATE)
            .edit().putString("SAVED_USER", "bride").putString("SAVED_PASS", "vows2026").commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loginLayout).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.mainAppLayout).visibility)
        assertEquals("bride", activity.findViewById<EditText>(R.id.usernameInput).text.toString())
        assertEquals("vows2026", activity.findViewById<EditText>(R.id.passwordInput).text.toString())
    }
}
