package store.stranici.dedvpn

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SubscriptionJobsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(Harness()).around(compose)

    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** J2: a subscription added by link from the Add menu lists its servers. */
    @Test
    fun addSubscriptionByLink() {
        panel("j2", listOf(vless("de.vpn.example", "🇩🇪 Германия"), vless("nl.vpn.example", "🇳🇱 Нидерланды", "22222222-2222-3333-4444-555555555555")).joinToString("\n"),
            mapOf("profile-title" to "Тест J2"))
        compose.onNodeWithText("Серверы").performClick()
        compose.onNodeWithText("Добавить").performClick()
        compose.onNodeWithText("Добавить подписку").performClick()
        compose.onNodeWithText("https://…").performTextInput("https://panel.example/sub/j2")
        compose.onAllNodesWithText("Добавить")[1].performClick()
        waitForText("Нидерланды")
        println(compose.screenText())
    }
}
