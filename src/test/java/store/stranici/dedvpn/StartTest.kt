package store.stranici.dedvpn

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(Harness()).around(compose)

    /** The home screen opens. The README's start command runs this test and prints the screen. */
    @Test
    fun homeScreenOpens() {
        compose.waitForIdle()
        println(compose.screenText())
        compose.onNodeWithText("VPN отключён").assertExists()
    }
}
