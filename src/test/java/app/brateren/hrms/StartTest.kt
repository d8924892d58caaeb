/*
 * Starts MainActivity through WebLayer and checks the fields of the info call. It runs first with
 * Robolectric's default build values, then with shadowed values that DeviceSignals reads as
 * emulator and rooted.
 */
package app.brateren.hrms

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

/** The app's start: MainActivity's bridge loads the plugin and answers the web layer's info call. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun infoComesThroughMainActivitysBridge() {
        val answer = WebLayer().call("info")
        println("info answer: $answer")
        val info = answer.getJSONObject("data")
        assertEquals("android", info.getString("platform"))
        // Under Robolectric's defaults, pushAvailable and emulator are both false.
        assertEquals(false, info.getBoolean("pushAvailable"))
        assertEquals(false, info.getBoolean("emulator"))
    }

    @Test
    fun infoFollowsTheBuildValues() {
        // A fingerprint starting with generic sets off DeviceSignals.emulator, and the test-keys
        // tag sets off rooted.
        ShadowBuild.setFingerprint("generic/sdk_gphone64/emu64:14/UE1A/1:userdebug/dev-keys")
        ShadowBuild.setTags("test-keys")
        val info = WebLayer().data("info")
        assertEquals(true, info.getBoolean("emulator"))
        assertEquals(true, info.getBoolean("rooted"))
    }
}
