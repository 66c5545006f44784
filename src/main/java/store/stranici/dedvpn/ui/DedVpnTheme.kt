/*
 * Turns a ThemePreset into a Material color scheme and draws small Canvas scenes that preview each
 * preset. themeStyle resolves SYSTEM to a concrete preset from the system dark flag, builds the
 * ColorScheme, and wraps both in a ThemeStyle. ThemeArtwork reads that style's theme and colors to
 * choose which layers to paint. ThemeChooser calls themeStyle once per preset to lay out a grid of
 * selectable cards, each with its own artwork, and reports taps through onSelect. SantaHat is a
 * standalone drawing that no other function here calls.
 */
package store.stranici.dedvpn.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import store.stranici.dedvpn.ThemePreset

/**
 * The style's theme is never SYSTEM, because SYSTEM is replaced before the palette is built, so
 * callers can branch on style.theme without handling it.
 */
internal fun themeStyle(selected: ThemePreset, systemDark: Boolean): ThemeStyle {
    // SYSTEM follows the device setting: systemDark = true gives OCEAN and false gives BIRCH.
    // Every other preset passes through unchanged.
    val active = if (selected == ThemePreset.SYSTEM) {
        if (systemDark) ThemePreset.OCEAN else ThemePreset.BIRCH
    } else selected
    val colors = when (active) {
        ThemePreset.WINTER -> darkPalette(
            primary = 0xFF9DEDDD,
            bg = 0xFF08131D,
            surface = 0xFF10212C,
            variant = 0xFF163542,
            outline = 0xFF396171,
        )
        // SYSTEM cannot reach this when after the resolution above. It is listed only because a
        // when used as an expression over the enum must cover every entry.
        ThemePreset.OCEAN, ThemePreset.SYSTEM -> darkPalette(
            primary = 0xFF71DECD,
            bg = 0xFF0B111B,
            surface = 0xFF131E2A,
            variant = 0xFF1A3144,
            outline = 0xFF38566D,
        )
        // BIRCH is the only light scheme and sets every role explicitly instead of going through
        // darkPalette. Roles it leaves out take lightColorScheme defaults.
        ThemePreset.BIRCH -> lightColorScheme(
            primary = Color(0xFF315F4D),
            onPrimary = Color.White,
            primaryContainer = Color(0xFFDCEADE),
            secondaryContainer = Color(0xFFE1EBE1),
            onSecondaryContainer = Color(0xFF234436),
            background = Color(0xFFF3F5EF),
            surface = Color(0xFFFCFDF9),
            onSurface = Color(0xFF1C3027),
            surfaceVariant = Color(0xFFE3EBDF),
            onSurfaceVariant = Color(0xFF435B4E),
            outline = Color(0xFF768D7E),
            outlineVariant = Color(0xFFC7D7CA),
            surfaceContainer = Color(0xFFEAF0E7),
        )
        ThemePreset.AMBER -> darkPalette(
            primary = 0xFFF6CC92,
            bg = 0xFF19130F,
            surface = 0xFF241C17,
            variant = 0xFF3B2D21,
            outline = 0xFF70543D,
        )
        ThemePreset.NEON -> darkPalette(
            primary = 0xFFD6BCFF,
            bg = 0xFF100F1B,
            surface = 0xFF1B1828,
            variant = 0xFF302542,
            outline = 0xFF665178,
        )
    }
    // The third argument is false only for BIRCH. That includes SYSTEM on a light device, since it
    // has already become BIRCH here.
    return ThemeStyle(active, colors, active != ThemePreset.BIRCH)
}

/**
 * Builds a dark scheme from five seed colors. Text and icon roles are fixed near-white tones
 * shared by all dark presets, and variant is reused for the containers and the higher surface
 * containers. outlineVariant is outline at 64% alpha. Roles not listed keep darkColorScheme
 * defaults.
 */
private fun darkPalette(
    primary: Long,
    bg: Long,
    surface: Long,
    variant: Long,
    outline: Long,
): ColorScheme = darkColorScheme(
    primary = Color(primary),
    onPrimary = Color(0xFF171522),
    primaryContainer = Color(variant),
    onPrimaryContainer = Color(0xFFF1F6FB),
    secondaryContainer = Color(variant),
    onSecondaryContainer = Color(0xFFF1F6FB),
    background = Color(bg),
    surface = Color(surface),
    onSurface = Color(0xFFF1F6FB),
    surfaceVariant = Color(variant),
    onSurfaceVariant = Color(0xFFCBD4DD),
    outline = Color(outline),
    outlineVariant = Color(outline).copy(alpha = 0.64f),
    surfaceContainer = Color(surface),
    surfaceContainerHigh = Color(variant),
    surfaceContainerHighest = Color(variant),
)

// Декоративный фон в духе темы, нарисованный на Canvas: набор слоёв зависит от темы.
@Composable
internal fun ThemeArtwork(style: ThemeStyle, modifier: Modifier = Modifier) {
    // Every coordinate is a fraction of the canvas width or height, so the scene scales with
    // whatever size the modifier gives it.
    val colors = style.colors
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val primary = colors.primary
        // Paints the layers back to front: a vertical base gradient, a soft primary glow in the
        // upper right, the shared rings, and then the layers for one theme.
        drawRect(
            Brush.verticalGradient(listOf(colors.surfaceVariant, colors.surface))
        )
        drawRect(
            Brush.radialGradient(
                listOf(primary.copy(alpha = 0.19f), Color.Transparent),
                center = Offset(w * 0.77f, h * 0.18f),
                radius = w * 0.68f,
            )
        )
        // Four concentric open rings around one point, with radius w·(0.12 + index·0.067). Index 1
        // gives 0.187w and index 4 gives 0.388w. Each arc starts at 20° and sweeps 300°, which
        // leaves a 60° gap. Subtracting the radius from the center gives the top-left corner of
        // the arc's bounding square.
        val radar = Offset(w * 0.79f, h * 0.29f)
        for (index in 1..4) {
            val radius = w * (0.12f + index * 0.067f)
            drawArc(
                primary.copy(alpha = 0.10f),
                startAngle = 20f,
                sweepAngle = 300f,
                useCenter = false,
                topLeft = radar - Offset(radius, radius),
                size = Size(radius * 2, radius * 2),
                style = Stroke(width = 0.65.dp.toPx()),
            )
        }
        when (style.theme) {
            ThemePreset.NEON -> {
                // Five parallel diagonal strokes whose tops sit at 0.70w, 0.794w, and so on up to
                // 1.076w, so the last one starts past the right edge. Each slants 0.27w to the
                // left by the bottom. Even indices are drawn at 16% alpha and 2 dp, odd ones at 8%
                // alpha and 3 dp.
                repeat(5) { index ->
                    val x = w * (0.70f + index * 0.094f)
                    drawLine(
                        primary.copy(alpha = if (index.rem(2) == 0) 0.16f else 0.08f),
                        Offset(x, 0f),
                        Offset(x - w * 0.27f, h),
                        strokeWidth = (2 + index.rem(2)).dp.toPx(),
                    )
                }
                drawCircle(primary.copy(alpha = 0.12f), w * 0.17f, Offset(w * 0.92f, h * 0.14f))
            }
            ThemePreset.BIRCH -> {
                // Four trunks at x = 0.77w, 0.85w, 0.93w and 1.01w. Their tops alternate between
                // 0.18h and 0.32h. Moving right, alpha rises from 0.09 to 0.15 and stroke width
                // falls from 7 dp to 4 dp. Each trunk also gets one thin branch reaching up and to
                // the left.
                repeat(4) { index ->
                    val x = w * (0.77f + index * 0.08f)
                    val top = h * (0.18f + (index.rem(2) * 0.14f))
                    val trunk = primary.copy(alpha = 0.09f + index * 0.02f)
                    drawLine(trunk, Offset(x, h), Offset(x + w * 0.04f, top), (7 - index).dp.toPx(), cap = StrokeCap.Round)
                    drawLine(trunk, Offset(x + w * 0.01f, h * 0.69f), Offset(x - w * 0.08f, h * 0.43f), 2.dp.toPx(), cap = StrokeCap.Round)
                }
            }
            ThemePreset.AMBER -> {
                // Two concentric circles form the glow. The dune path runs along two curves, then
                // closes along the right and bottom edges so the fill reaches the bottom of the
                // canvas.
                val center = Offset(w * 0.89f, h * 0.30f)
                drawCircle(primary.copy(alpha = 0.14f), w * 0.13f, center)
                drawCircle(primary.copy(alpha = 0.08f), w * 0.19f, center)
                val dune = Path().apply {
                    moveTo(0f, h * 0.82f)
                    quadraticTo(w * 0.26f, h * 0.60f, w * 0.60f, h * 0.93f)
                    quadraticTo(w * 0.82f, h, w, h * 0.73f)
                    lineTo(w, h)
                    lineTo(0f, h)
                    close()
                }
                drawPath(dune, primary.copy(alpha = 0.09f))
            }
            ThemePreset.WINTER -> {
                // Flake positions come from fixed modular sequences, so the pattern is the same on
                // every draw. x stays within 0–0.96w and y within 0–0.90h. For example, index 1
                // gives x = (51 rem 97)/100 = 0.51w and y = (39 rem 91)/100 = 0.39h.
                repeat(24) { index ->
                    val x = w * ((index * 43 + 8).rem(97) / 100f)
                    val y = h * ((index * 29 + 10).rem(91) / 100f)
                    // Flakes in the middle third of the width and below 0.21h are skipped. Index 1
                    // from the example falls inside that zone and is not drawn.
                    val hatProtectsZone =
                        x > w * 0.33f && x < w * 0.67f && y > h * 0.21f
                    if (hatProtectsZone) return@repeat
                    // Every third index, starting at 0, is drawn as a larger, brighter flake, and
                    // the rest are small and faint.
                    val small = index.rem(3) != 0
                    drawCircle(
                        Color.White.copy(alpha = if (small) 0.24f else 0.50f),
                        (if (small) 0.85f else 1.65f).dp.toPx(),
                        Offset(x, y),
                    )
                }
                // Each pair is an x fraction and a height fraction. A tree is h·sn tall and its
                // base spans ±w·sn·0.28. For example, 0.04 to 0.43 puts the tip at 0.57h and the
                // base half-width at 0.12w.
                listOf(0.04f to 0.43f, 0.14f to 0.27f, 0.22f to 0.16f, 0.85f to 0.22f, 0.95f to 0.34f)
                    .forEach { (sx, sn) ->
                        val x = w * sx
                        val top = h * (1f - sn)
                        val size = w * sn * 0.28f
                        // The outline goes from the tip out to a shoulder at 0.58 of the
                        // half-width, back in to 0.28, out to the full base, and then mirrors on
                        // the left. This gives two tiers of branches.
                        val pine = Path().apply {
                            moveTo(x, top)
                            lineTo(x + size * 0.58f, top + h * sn * 0.56f)
                            lineTo(x + size * 0.28f, top + h * sn * 0.53f)
                            lineTo(x + size, h)
                            lineTo(x - size, h)
                            lineTo(x - size * 0.28f, top + h * sn * 0.53f)
                            lineTo(x - size * 0.58f, top + h * sn * 0.56f)
                            close()
                        }
                        drawPath(pine, primary.copy(alpha = 0.13f))
                    }
            }
            ThemePreset.OCEAN, ThemePreset.SYSTEM -> {
                // A closed band between two cubic curves. It is 0.52h–0.65h tall at the left edge
                // and 0.23h–0.34h at the right. The horizontal gradient is transparent in the
                // middle, so only the ends show.
                val wave = Path().apply {
                    moveTo(0f, h * 0.52f)
                    cubicTo(w * 0.19f, h * 0.29f, w * 0.55f, h * 0.83f, w, h * 0.23f)
                    lineTo(w, h * 0.34f)
                    cubicTo(w * 0.61f, h * 0.92f, w * 0.22f, h * 0.43f, 0f, h * 0.65f)
                    close()
                }
                drawPath(
                    wave,
                    Brush.horizontalGradient(
                        listOf(primary.copy(alpha = 0.12f), Color.Transparent, primary.copy(alpha = 0.12f))
                    ),
                )
            }
        }
    }
}

// Красная шапка с белой опушкой и помпоном.
@Composable
internal fun SantaHat(modifier: Modifier = Modifier) {
    // The crown path starts at the lower left, curves up to a tip that droops to the right, and
    // closes back along the brim line at 0.73h.
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val crown = Path().apply {
            moveTo(w * 0.12f, h * 0.73f)
            cubicTo(w * 0.12f, h * 0.22f, w * 0.42f, h * 0.16f, w * 0.63f, h * 0.22f)
            cubicTo(w * 0.86f, h * 0.28f, w * 0.88f, h * 0.42f, w * 0.88f, h * 0.53f)
            lineTo(w * 0.59f, h * 0.44f)
            lineTo(w * 0.66f, h * 0.73f)
            close()
        }
        drawPath(crown, Color(0xFFE95C68))
        // The trim is a single round-capped stroke, 0.15h thick, laid over the bottom of the crown
        // to hide the flat edge.
        drawLine(
            Color(0xFFF4F9FF),
            Offset(w * 0.14f, h * 0.73f),
            Offset(w * 0.65f, h * 0.73f),
            h * 0.15f,
            cap = StrokeCap.Round,
        )
        // The pompom is centred just below the end of the crown's second curve at (0.88w, 0.53h),
        // so it covers the tip.
        drawCircle(Color(0xFFF4F9FF), h * 0.12f, Offset(w * 0.88f, h * 0.56f))
    }
}

/**
 * A grid of radio-style cards, one per preset. Tapping a card only calls onSelect, and the
 * highlight moves only when the caller passes a new selected value. When automatic is true, no
 * card shows as checked, whatever selected holds.
 */
@Composable
internal fun ThemeChooser(
    selected: ThemePreset,
    systemDark: Boolean,
    automatic: Boolean,
    onSelect: (ThemePreset) -> Unit,
) {
    // Card chrome uses the app's current scheme, while each preview inside a card uses that
    // preset's own colors.
    val scheme = MaterialTheme.colorScheme
    val itemShape = RoundedCornerShape(14.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .selectableGroup()
            .padding(top = 5.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Above a font scale of 1.3 the grid drops to one column so the labels have room. With two
        // columns, the six presets chunk into three rows. A shorter last row would stretch its
        // card to full width, because each card has weight 1.
        val columns = if (LocalDensity.current.fontScale > 1.3f) 1 else 2
        ThemePreset.entries.chunked(columns).forEach { rowItems ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                rowItems.forEach { preset ->
                    val style = themeStyle(preset, systemDark)
                    val checked = selected == preset && !automatic
                    // Each card animates its border between primary and outlineVariant when its
                    // checked state changes.
                    val border by animateColorAsState(
                        if (checked) scheme.primary else scheme.outlineVariant,
                        label = "Контур темы",
                    )
                    Column(
                        Modifier
                            .weight(1f)
                            .clip(itemShape)
                            .background(scheme.surface)
                            .border(1.dp, border, itemShape)
                            .selectable(
                                selected = checked,
                                onClick = { onSelect(preset) },
                                role = Role.RadioButton,
                            )
                            .padding(9.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // The preview strip is 65 dp tall and clipped, so the artwork's edges
                        // follow the rounded corners.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(65.dp)
                                .clip(RoundedCornerShape(8.dp))
                        ) {
                            ThemeArtwork(style, Modifier.matchParentSize())
                            Column(
                                Modifier
                                    .align(Alignment.CenterStart)
                                    .padding(start = 9.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                // Two pills form a tiny mock of a screen: a line of text in
                                // onSurface and a button in primary.
                                Box(
                                    Modifier
                                        .size(21.dp, 3.dp)
                                        .background(style.colors.onSurface.copy(alpha = 0.75f), CircleShape)
                                )
                                Box(
                                    Modifier
                                        .size(34.dp, 10.dp)
                                        .background(style.colors.primary, CircleShape)
                                )
                            }
                            // The indicator is a solid primary disc when checked and a faint 15%
                            // tint otherwise, with the same outline in both states.
                            Box(
                                Modifier
                                    .align(Alignment.CenterEnd)
                                    .padding(end = 9.dp)
                                    .size(23.dp)
                                    .background(
                                        style.colors.primary.copy(alpha = if (checked) 1f else 0.15f),
                                        CircleShape,
                                    )
                                    .border(1.dp, style.colors.primary.copy(alpha = 0.6f), CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                if (checked) {
                                    // The checkmark is two round-capped strokes that share the
                                    // vertex at (0.39w, 0.77h), drawn in onPrimary to contrast
                                    // with the solid disc.
                                    Canvas(Modifier.size(13.dp)) {
                                        val w = size.width
                                        val h = size.height
                                        drawLine(
                                            style.colors.onPrimary,
                                            Offset(w * 0.14f, h * 0.51f),
                                            Offset(w * 0.39f, h * 0.77f),
                                            2.dp.toPx(),
                                            cap = StrokeCap.Round,
                                        )
                                        drawLine(
                                            style.colors.onPrimary,
                                            Offset(w * 0.39f, h * 0.77f),
                                            Offset(w * 0.86f, h * 0.23f),
                                            2.dp.toPx(),
                                            cap = StrokeCap.Round,
                                        )
                                    }
                                }
                            }
                        }
                        // The title and caption come from the preset itself, and the caption is
                        // muted with onSurfaceVariant.
                        Text(
                            preset.title,
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            preset.caption,
                            color = scheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}
