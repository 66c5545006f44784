/*
 * What Android would do for the app under Robolectric, and no more: the Android Keystore stand-in
 * is installed before the activity starts, and binding PingService hands over the real service's
 * binder. Tests chain this rule outside the Compose rule. The stand-in servers (stubs/start.sh)
 * serve what panel() and feed() write under stubs/run/.
 */
package store.stranici.dedvpn

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import android.content.ComponentName
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.AndroidKeyStoreStandIn
import store.stranici.dedvpn.vpn.PingService

class Harness : ExternalResource() {
    override fun before() {
        AndroidKeyStoreStandIn.install()
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val intent = Intent(app, PingService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PingService::class.java),
            Robolectric.setupService(PingService::class.java).onBind(intent),
        )
    }
}

private val run = File(System.getProperty("user.dir"), "stubs/run")

/** Serves body (and headers) at https://panel.example/sub/<token> through the panel stand-in. */
fun panel(token: String, body: String, headers: Map<String, String> = emptyMap(), status: Int? = null) {
    val folder = File(run, "panel").apply { mkdirs() }
    File(folder, token).writeText(body)
    File(folder, "$token.headers").writeText(headers.entries.joinToString("") { "${it.key}: ${it.value}\n" })
    File(folder, "$token.status").let { if (status == null) it.delete() else it.writeText("$status") }
}

/** A vless:// REALITY link to a stand-in server name, with its name in the fragment. */
fun vless(host: String, name: String, id: String = "11111111-2222-3333-4444-555555555555") =
    "vless://$id@$host:443?type=tcp&security=reality&sni=$host&fp=chrome&pbk=key&sid=ab#" +
        java.net.URLEncoder.encode(name, "UTF-8").replace("+", "%20")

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
