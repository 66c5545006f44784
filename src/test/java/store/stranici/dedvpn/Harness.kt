/*
 * What Android would do for the app under Robolectric, and no more: the Android Keystore stand-in
 * is installed before the activity starts. Tests chain this rule outside the Compose rule.
 */
package store.stranici.dedvpn

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import org.junit.rules.ExternalResource
import standin.AndroidKeyStoreStandIn

class Harness : ExternalResource() {
    override fun before() {
        AndroidKeyStoreStandIn.install()
    }
}

/** Every text on the screen, in drawing order, one per line. */
fun ComposeTestRule.screenText(): String {
    val root = onRoot(useUnmergedTree = true).fetchSemanticsNode()
    val lines = mutableListOf<String>()
    fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { lines += "[${it.text}]" }
        node.children.forEach(::walk)
    }
    walk(root)
    return lines.joinToString("\n")
}
