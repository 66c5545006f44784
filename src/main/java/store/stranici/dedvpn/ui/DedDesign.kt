/*
 * Shared building blocks of the screens: spacing and shapes, the page title with its back button,
 * panels and groups, the text field, the main button, small labels and the service icons.
 */
package store.stranici.dedvpn.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import store.stranici.dedvpn.R
import store.stranici.dedvpn.vpn.WebService

object DedDesign {
    val pagePadding: PaddingValues = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 24.dp)
    val gap: Dp = 12.dp
    val input: Shape = RoundedCornerShape(12.dp)
    val action: Shape = RoundedCornerShape(14.dp)
    val hero: Shape = RoundedCornerShape(24.dp)
}

@Composable
fun ScreenTitle(title: String, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack, modifier = Modifier.semantics { contentDescription = "Назад" }) {
            SettingsScreenSingletons.backIcon()
        }
        Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun DedPanel(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surfaceContainer) {
        Column(Modifier.padding(contentPadding), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
fun SettingsGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
    DedPanel {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        content()
    }
}

@Composable
fun DedInput(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    enabled: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    OutlinedTextField(
        value, onValueChange, Modifier.fillMaxWidth(), enabled = enabled, label = { Text(label) },
        keyboardOptions = keyboardOptions, singleLine = true, shape = DedDesign.input,
    )
}

@Composable
fun DedAction(title: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    Button(onClick, modifier.heightIn(min = 48.dp), enabled = enabled, shape = DedDesign.action) { Text(title) }
}

@Composable
fun DedLoadingBlock(modifier: Modifier = Modifier) {
    Box(modifier.padding(12.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(28.dp))
    }
}

@Composable
fun DataLabel(text: String, color: Color) {
    Text(text, color = color, style = MaterialTheme.typography.labelLarge, fontFamily = FontFamily.Monospace)
}

@Composable
fun statusInk(tone: StatusTone): Color = when (tone) {
    StatusTone.GOOD -> Color(0xFF3DB37E)
    StatusTone.CAUTION -> Color(0xFFE0A33A)
    StatusTone.BAD -> MaterialTheme.colorScheme.error
    StatusTone.NEUTRAL -> MaterialTheme.colorScheme.onSurfaceVariant
}

@Composable
fun StatusTag(text: String, tone: StatusTone) {
    val ink = statusInk(tone)
    Surface(shape = CircleShape, color = ink.copy(alpha = 0.15f)) {
        Text(text, Modifier.padding(horizontal = 8.dp, vertical = 2.dp), color = ink, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
fun ServiceBadge(service: WebService, description: String?) {
    val icon = when (service) {
        WebService.YOUTUBE -> R.drawable.ic_service_youtube
        WebService.GOOGLE -> R.drawable.ic_service_google
        WebService.INSTAGRAM -> R.drawable.ic_service_instagram
        WebService.TELEGRAM -> R.drawable.ic_service_telegram
        WebService.TIKTOK -> R.drawable.ic_service_tiktok
    }
    Image(painterResource(icon), contentDescription = description, modifier = Modifier.size(18.dp))
}
