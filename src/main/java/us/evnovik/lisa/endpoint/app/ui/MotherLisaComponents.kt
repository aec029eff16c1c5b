/*
 * Provides Compose building blocks for a console-style endpoint dashboard. lisaAvatarState reduces
 * an EndpointRuntimeSnapshot to one of three alert levels, and LisaAvatarBadge renders that level
 * as a colored, possibly pulsing ring around an avatar image. The other composables are stateless:
 * they take plain strings, booleans and ints, choose colors from theme constants, and hold no
 * state between calls. The risk thresholds 50 and 85 appear both in lisaAvatarState and in
 * RiskBar. The helpers at the end format nullable values and booleans, and map severity names to
 * background and foreground color pairs.
 */
package us.evnovik.lisa.endpoint.app.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import us.evnovik.lisa.endpoint.R
import us.evnovik.lisa.endpoint.models.EndpointRuntimeSnapshot

/** Maps the runtime snapshot to the avatar's alert level. */
fun lisaAvatarState(snapshot: EndpointRuntimeSnapshot): LisaAvatarState =
    when {
        // This branch is checked first, so BREACH wins over every ALERT condition. For example,
        // riskScore 90 with syncReady false gives BREACH, not ALERT.
        snapshot.quarantineActive || snapshot.riskScore >= 85 -> LisaAvatarState.BREACH
        // Reached only when there is no quarantine and the score is below 85. A score of 50–84, or
        // a snapshot that is not sync-ready, yields ALERT; riskScore 20 with syncReady false gives
        // ALERT.
        snapshot.riskScore >= 50 || !snapshot.syncReady -> LisaAvatarState.ALERT
        else -> LisaAvatarState.CALM
    }

/**
 * Draws the avatar clipped to a circle of the given size, with a 2dp ring whose color follows the
 * state. Only BREACH animates.
 */
@Composable
fun LisaAvatarBadge(
    state: LisaAvatarState,
    size: Dp = 48.dp,
) {
    val borderColor =
        when (state) {
            LisaAvatarState.CALM -> Gold
            LisaAvatarState.ALERT -> AlertAmber
            LisaAvatarState.BREACH -> AlertRedBright
        }
    // Pulse is true only for BREACH. It drives both the animation's start value and whether the
    // border uses the animated alpha at all.
    val pulse = state == LisaAvatarState.BREACH
    val infiniteTransition = rememberInfiniteTransition(label = "pulse")
    // The transition runs in every state. When not pulsing, the start and target are both 1f, so
    // alpha stays constant. In BREACH it swings between 0.4 and 1 over 800 ms in each direction.
    val alpha by infiniteTransition.animateFloat(
        initialValue = if (pulse) 0.4f else 1f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(800), RepeatMode.Reverse),
        label = "pulse-alpha",
    )
    // The box is clipped before the border is drawn, so the ring stays inside the circle.
    // SurfaceCard shows through any transparent pixels of the image.
    Box(
        modifier =
            Modifier
                .size(size)
                .clip(CircleShape)
                .border(2.dp, borderColor.copy(alpha = if (pulse) alpha else 1f), CircleShape)
                .background(SurfaceCard),
        contentAlignment = Alignment.Center,
    ) {
        // Crop fills the square box so that the circular clip leaves no empty edges.
        Image(
            painter = painterResource(id = R.drawable.mother_lisa_avatar),
            contentDescription = "Mother Lisa",
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .size(size)
                .clip(CircleShape),
        )
    }
}

/** Status indicator ring. */
@Composable
fun StatusRing(label: String, active: Boolean, modifier: Modifier = Modifier) {
    // An active ring uses the green pair and an inactive one the red pair. The dim shade fills the
    // 56dp ring and the bright shade draws its outline and the 12dp center dot.
    val color = if (active) StatusGreen else AlertRedBright
    val dimColor = if (active) StatusGreenDim else AlertRed
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier =
                Modifier
                    .size(56.dp)
                    .border(2.dp, color, CircleShape)
                    .background(dimColor, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Box(modifier = Modifier.size(12.dp).background(color, CircleShape))
        }
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = TextSecondary,
            letterSpacing = 1.sp,
        )
    }
}

/**
 * Wraps caller content in a flat card with an uppercased gold title.
 */
@Composable
fun ConsoleCard(
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = SurfaceCard,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        // The border sits on the inner Column with the same 8dp radius as the Surface, so the
        // outline follows the card's shape. Padding comes after the border, so content is inset
        // inside the outline.
        Column(
            modifier =
                Modifier
                    .border(1.dp, SurfaceBorder, RoundedCornerShape(8.dp))
                    .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = title.uppercase(),
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
                color = Gold,
                letterSpacing = 2.sp,
            )
            // Caller content is placed below the title, with 12dp gaps between its children.
            content()
        }
    }
}

@Composable
fun ConsoleMetricRow(label: String, value: String, valueColor: Color = TextPrimary) {
    // Weights 1 and 1.2 split the row, so the value gets about 55% of the width (1.2 / 2.2). Only
    // the value is capped at one line and ellipsized; the label can wrap.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = TextSecondary,
            modifier = Modifier.weight(1f),
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium,
            color = valueColor,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.weight(1.2f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun ConsoleDivider() {
    HorizontalDivider(color = SurfaceBorder, thickness = 1.dp)
}

@Composable
fun ConsoleAlertBanner(message: String, severity: String = "high") {
    // The match is exact and case-sensitive. Only "critical" gives red; the default "high",
    // "Critical" or any other string gives amber.
    val color = if (severity == "critical") AlertRedBright else AlertAmber
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(color.copy(alpha = 0.12f), RoundedCornerShape(6.dp))
                .border(1.dp, color.copy(alpha = 0.4f), RoundedCornerShape(6.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(
            modifier =
                Modifier
                    .size(8.dp)
                    .background(color, CircleShape),
        )
        Text(
            text = message,
            style = MaterialTheme.typography.bodySmall,
            color = color,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
fun ConsoleSectionLabel(text: String) {
    Text(
        text = text.uppercase(),
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        color = GoldDim,
        letterSpacing = 1.5.sp,
        modifier = Modifier.padding(top = 8.dp),
    )
}

/**
 * A full-width clickable row. isPrimary switches the border, background and label colors, and the
 * trailing chevron reuses the border color.
 */
@Composable
fun ConsoleCommandButton(
    label: String,
    subtitle: String,
    isPrimary: Boolean = false,
    onClick: () -> Unit,
) {
    val borderColor = if (isPrimary) Gold else SurfaceBorder
    val bgColor = if (isPrimary) GoldSubtle else SurfaceCard
    val textColor = if (isPrimary) Gold else TextPrimary
    // Passing onClick to Surface makes the whole card the click target. The border is added
    // through the modifier with the same 6dp radius as the Surface shape.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(6.dp),
        color = bgColor,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        modifier =
            Modifier
                .fillMaxWidth()
                .border(1.dp, borderColor, RoundedCornerShape(6.dp)),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = label,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = textColor,
                )
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.labelSmall,
                    color = TextSecondary,
                )
            }
            Text(
                text = "›",
                style = MaterialTheme.typography.titleLarge,
                color = borderColor,
            )
        }
    }
}

/** Compact mode pill — enforce / guard / quarantine */
@Composable
fun ModeBadge(mode: String) {
    // The mode is matched case-insensitively, and unknown modes fall back to neutral card colors.
    // The label still shows the caller's mode in uppercase, so "Guard" displays as GUARD in gold.
    val (bg, fg) = when (mode.lowercase()) {
        "enforce" -> AlertRed to AlertRedBright
        "guard" -> GoldSubtle to Gold
        "quarantine" -> Color(0xFF3A0A0A) to AlertRedBright
        else -> SurfaceCard to TextSecondary
    }
    Surface(
        shape = RoundedCornerShape(4.dp),
        color = bg,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        Text(
            text = mode.uppercase(),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold,
            color = fg,
            letterSpacing = 1.5.sp,
        )
    }
}

/** Horizontal risk bar — score as 0-100 */
@Composable
fun RiskBar(riskScore: Int, modifier: Modifier = Modifier) {
    // These thresholds match those in lisaAvatarState, so a score of 85 shows red here and BREACH
    // on the avatar.
    val fillColor =
        when {
            riskScore >= 85 -> AlertRedBright
            riskScore >= 50 -> AlertAmber
            else -> StatusGreen
        }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = modifier) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = "RISK",
                style = MaterialTheme.typography.labelSmall,
                color = TextSecondary,
                letterSpacing = 1.sp,
            )
            // Shows the raw score. Unlike the bar width, it is not clamped, so 130 is shown as
            // "130".
            Text(
                text = "$riskScore",
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
                color = fillColor,
            )
        }
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .background(SurfaceBorder, RoundedCornerShape(2.dp)),
        ) {
            // The fill fraction is the score clamped to 0–100, then divided by 100. A score of 42
            // fills 0.42 of the track, 130 fills it completely, and -5 leaves it empty.
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth((riskScore.coerceIn(0, 100) / 100f))
                        .height(3.dp)
                        .background(fillColor, RoundedCornerShape(2.dp)),
            )
        }
    }
}

/**
 * Only null becomes a dash. An empty string passes through unchanged and renders as blank.
 */
fun valueOrPending(v: String?): String = v ?: "—"

/**
 * Behaves the same as valueOrPending: only null becomes a dash.
 */
fun valueOrNone(v: String?): String = v ?: "—"

fun boolLabel(v: Boolean): String = if (v) "Active" else "Inactive"

/**
 * Returns background first and foreground second. The severity is lowercased before matching, and
 * any unrecognized value, including "low", falls back to the green pair.
 */
fun SeverityColors(severity: String): Pair<Color, Color> =
    when (severity.lowercase()) {
        "critical" -> AlertRed to AlertRedBright
        "high" -> Color(0xFF2A1000) to AlertAmber
        "medium" -> Color(0xFF1A1A00) to Color(0xFFD4D400)
        else -> StatusGreenDim to StatusGreen
    }
