/*
 * Renders a collapsible card that mirrors the robot's live mapping state by collecting three state
 * flows: the SLAM engine's live map, the ARCore SLAM live state and the script engine's recent log
 * lines. Any emission on these flows recomposes the card. The header and info row pick colors and
 * text from the AR snapshot when it is running, and from the map snapshot otherwise. When
 * expanded, LiveSlamCanvas fits every known cell, the frontier target and the robot into one
 * uniformly scaled view. It then draws them in layers: grid, cells, trail, target, landmarks,
 * range rays and the robot marker. The last three log lines are shown underneath, with only the
 * newest one highlighted.
 */
package jp.dordenex.methings.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import jp.dordenex.methings.MethingsApp
import jp.dordenex.methings.device.ArSlamSnapshot
import jp.dordenex.methings.device.MiniSlamEngine.CellState
import jp.dordenex.methings.device.MiniSlamEngine.LiveMapSnapshot
import jp.dordenex.methings.ui.theme.MethingsColors
import kotlin.math.cos
import kotlin.math.sin

/**
 * Entry point of the card; the whole app object is passed in only to reach the three flows on
 * toolRegistry and the engine's reset call.
 */
@Composable
fun LiveSlamMapCard(app: MethingsApp, modifier: Modifier = Modifier) {
  // Each collected value is a snapshot, so every read below sees one consistent state for this
  // recomposition.
  val map by app.toolRegistry.slamEngine.liveMap.collectAsState()
  val ar by app.toolRegistry.arCoreSlam.liveState.collectAsState()
  val liveLogs by app.toolRegistry.scriptEngine.liveLogs.collectAsState()
  // Local UI state, starts expanded; it lives only while this composable stays in composition.
  var expanded by remember { mutableStateOf(true) }

  // Hides the card entirely when ARCore is idle and the map is essentially empty. For example, a
  // fresh map with one cell and one trail point draws nothing, while a second cell or trail point
  // makes the card appear.
  if (!ar.running && map.cells.size <= 1 && map.trail.size <= 1) return

  // Order matters: a tipped-over robot outranks a bump, and both outrank tracking quality. A
  // running session that is not in the "TRACKING" state shows amber rather than green.
  val healthColor = when {
    ar.tippedOver -> MethingsColors.coral
    ar.bumpDetected -> MethingsColors.coral
    ar.running && ar.trackingState == "TRACKING" -> MethingsColors.emerald
    ar.running -> MethingsColors.amber
    else -> MethingsColors.cyan
  }
  // Only the tipped-over case recolors the outer border; a bump changes the dot and badge but
  // leaves the border cyan.
  val borderColor = if (ar.tippedOver) MethingsColors.coral else MethingsColors.cyanBorder

  Surface(
      modifier = modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
      shape = RoundedCornerShape(14.dp),
      color = MethingsColors.surface,
      border = BorderStroke(1.dp, borderColor),
  ) {
    Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
      // Header row
      Row(
          modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded },
          horizontalArrangement = Arrangement.SpaceBetween,
          verticalAlignment = Alignment.CenterVertically,
      ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
          Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(healthColor))
          Spacer(modifier = Modifier.width(7.dp))
          // The title switches between the two modes on ar.running alone, independent of the
          // health color.
          Text(
              text = if (ar.running) "LIVE ARCore SLAM" else "SLAM MAP",
              color = MethingsColors.textPrimary,
              style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, letterSpacing = 0.5.sp),
          )
          Spacer(modifier = Modifier.width(6.dp))
          // Uses the same priority as healthColor, so the badge text and color always describe the
          // same condition. A missing bumpSide prints "hit". Example: running, TRACKING, frame
          // 120, 3 ego-masked cells gives "TRACKING #120 Ego:-3".
          val statusText = when {
            ar.tippedOver -> "TIPPED!"
            ar.bumpDetected -> "BUMP (${ar.bumpSide ?: "hit"})!"
            ar.running && ar.egoMaskedCells > 0 -> "${ar.trackingState} #${ar.frameCount} Ego:-${ar.egoMaskedCells}"
            ar.running -> "${ar.trackingState} #${ar.frameCount}"
            else -> "${map.cells.size} cells"
          }
          Surface(
              shape = RoundedCornerShape(6.dp),
              color = healthColor.copy(alpha = 0.16f),
          ) {
            Text(
                text = statusText,
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                color = healthColor,
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace),
            )
          }
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
          // Calls reset on the SLAM engine; the card then redraws from whatever the liveMap flow
          // emits next.
          IconButton(onClick = { app.toolRegistry.slamEngine.reset() }, modifier = Modifier.size(28.dp)) {
            Text("⟳", color = MethingsColors.textMuted, style = MaterialTheme.typography.labelSmall.copy(fontSize = 14.sp))
          }
          // This icon is only an indicator; the tap that toggles expanded is handled by the
          // clickable header row.
          Icon(
              imageVector = if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
              contentDescription = if (expanded) "Collapse" else "Expand",
              modifier = Modifier.size(20.dp),
              tint = MethingsColors.textSecondary,
          )
        }
      }

      Spacer(modifier = Modifier.height(4.dp))

      // Info row
      Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.SpaceBetween,
          verticalAlignment = Alignment.CenterVertically,
      ) {
        // Yaw is truncated by toInt, so 89.9° shows as 89 and -0.5° as 0. Speed comes from the AR
        // state, position from the map snapshot.
        if (ar.running) {
          Text(
              text = "(%.2f,%.2f)m %d° %.2fm/s".format(map.robotX, map.robotY, map.robotYawDeg.toInt(), ar.speedMps),
              color = MethingsColors.textSecondary,
              style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp, fontFamily = FontFamily.Monospace),
          )
        } else {
          Text(
              text = "Pos(%.2f, %.2f)m  Yaw %d°".format(map.robotX, map.robotY, map.robotYawDeg.toInt()),
              color = MethingsColors.textSecondary,
              style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp, fontFamily = FontFamily.Monospace),
          )
        }
        // The pill row appears if at least one of the three sector distances is known; the null
        // ones render as "--" inside DepthPill.
        if (ar.running && (ar.leftMinM != null || ar.centerMinM != null || ar.rightMinM != null)) {
          Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
            DepthPill("L", ar.leftMinM); DepthPill("C", ar.centerMinM); DepthPill("R", ar.rightMinM)
          }
        } else if (ar.running) {
          // Depth unavailable — show prominent warning
          Text(
              text = "Depth: N/A",
              color = MethingsColors.amber,
              style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace),
          )
        } else {
          // Two passes over the cell map; FREE and UNKNOWN cells are not counted here.
          val cv = map.cells.values.count { it == CellState.VISITED }
          val co = map.cells.values.count { it == CellState.OBSTACLE }
          Text("V:$cv  X:$co", color = MethingsColors.textMuted, style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.5.sp, fontFamily = FontFamily.Monospace))
        }
      }

      // Expanded map
      if (expanded) {
        Spacer(modifier = Modifier.height(8.dp))
        // Fixed 210 dp viewport. Box children stack in order, so the compass label and legend are
        // painted over the canvas.
        Box(
            modifier = Modifier.fillMaxWidth().height(210.dp).clip(RoundedCornerShape(10.dp)).background(MethingsColors.terminalBg).border(1.dp, MethingsColors.border, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
          LiveSlamCanvas(map, ar, Modifier.fillMaxSize())
          // The compass label holds because toScreen maps world +Y to screen up.
          Text("N ↑", modifier = Modifier.align(Alignment.TopEnd).padding(6.dp), color = MethingsColors.textMuted, style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace))
          Row(
              modifier = Modifier.align(Alignment.BottomStart).padding(horizontal = 8.dp, vertical = 5.dp),
              horizontalArrangement = Arrangement.spacedBy(8.dp),
              verticalAlignment = Alignment.CenterVertically,
          ) {
            // The Target entry appears under the same hasFrontier condition the canvas uses for
            // drawing the target ring.
            LegendDot(Color(0xFF147280), "Visited"); LegendDot(Color(0xFF233248), "Free"); LegendDot(Color(0xFFEF4444), "Obs")
            if (map.frontier?.hasFrontier == true) LegendDot(MethingsColors.amber, "Target")
          }
        }

        // Recent script log lines
        if (liveLogs.isNotEmpty()) {
          Spacer(modifier = Modifier.height(6.dp))
          Column(
              modifier = Modifier
                  .fillMaxWidth()
                  .clip(RoundedCornerShape(8.dp))
                  .background(MethingsColors.terminalBg)
                  .border(1.dp, MethingsColors.border, RoundedCornerShape(8.dp))
                  .padding(horizontal = 8.dp, vertical = 5.dp),
              verticalArrangement = Arrangement.spacedBy(2.dp),
          ) {
            liveLogs.takeLast(3).forEachIndexed { idx, line ->
              val isLatest = idx == liveLogs.takeLast(3).lastIndex
              // Keyword checks run on an uppercased copy, so "bump" and "Bump" both count as
              // alerts.
              val isAlert = line.uppercase().let { u ->
                u.contains("BUMP") || u.contains("STALL") || u.contains("TIPPED")
              }
              val isAction = line.uppercase().let { u ->
                u.contains("DODGE") || u.contains("TURN") || u.contains("NULL")
              }
              val isCruise = line.uppercase().let { u ->
                u.contains("FWD") || u.contains("CRUISE")
              }
              // Only the newest line is colored; older ones are muted. For it, alert beats action
              // beats cruise, so "TURN after BUMP" renders coral.
              val lineColor = when {
                !isLatest -> MethingsColors.textMuted
                isAlert -> MethingsColors.coral
                isAction -> MethingsColors.amber
                isCruise -> MethingsColors.emerald
                else -> MethingsColors.cyan
              }
              // Older lines get two spaces so their text starts roughly under the latest line's
              // text after the marker.
              val prefix = if (isLatest) "▸ " else "  "
              Text(
                  text = "$prefix$line",
                  color = lineColor,
                  style = MaterialTheme.typography.labelSmall.copy(
                      fontSize = 10.sp,
                      fontWeight = if (isLatest) FontWeight.SemiBold else FontWeight.Normal,
                      fontFamily = FontFamily.Monospace,
                  ),
                  maxLines = 1,
              )
            }
          }
        }
      }
    }
  }
}

/**
 * Colors a single sector distance: below 0.45 m coral, below 0.85 m amber, otherwise emerald.
 * Example: 0.50 m in the center sector shows amber "C:0.50". The canvas rays use the same
 * thresholds.
 */
@Composable
private fun DepthPill(label: String, distM: Double?) {
  val color = when {
    distM == null -> MethingsColors.textMuted
    distM < 0.45 -> MethingsColors.coral
    distM < 0.85 -> MethingsColors.amber
    else -> MethingsColors.emerald
  }
  val text = if (distM == null) "$label:--" else "$label:%.2f".format(distM)
  Text(text, color = color, style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace))
}

/**
 * Small colored dot plus muted label used by the map legend.
 */
@Composable
private fun LegendDot(color: Color, label: String) {
  Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
    Box(modifier = Modifier.size(6.dp).clip(CircleShape).background(color))
    Spacer(modifier = Modifier.width(3.dp))
    Text(label, color = MethingsColors.textMuted, style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp, fontFamily = FontFamily.Monospace))
  }
}

/**
 * Fits the map into the canvas and draws it in back-to-front layers; later draws cover earlier
 * ones.
 */
@Composable
private fun LiveSlamCanvas(map: LiveMapSnapshot, arState: ArSlamSnapshot, modifier: Modifier = Modifier) {
  Canvas(modifier = modifier) {
    val w = size.width; val h = size.height
    // Skips drawing before layout gives the canvas a real size, which also avoids dividing by a
    // non-positive span below.
    if (w <= 0f || h <= 0f) return@Canvas
    val cellM = map.cellSizeM
    // Bounds start as a 0.85 m box around the robot, so the robot is always inside the view even
    // with no cells.
    var minX = map.robotX - 0.85; var maxX = map.robotX + 0.85
    var minY = map.robotY - 0.85; var maxY = map.robotY + 0.85
    // A cell's world position is its grid index times cellM, padded by one cell on each side.
    // Example: cellM 0.1 and gx 5 gives cx 0.5, so maxX grows to at least 0.6.
    for (c in map.cells.keys) {
      val cx = c.gx * cellM; val cy = c.gy * cellM
      minX = minOf(minX, cx - cellM); maxX = maxOf(maxX, cx + cellM); minY = minOf(minY, cy - cellM); maxY = maxOf(maxY, cy + cellM)
    }
    // The frontier target is included so the amber target ring never falls off-screen.
    map.frontier?.takeIf { it.hasFrontier }?.let { f ->
      minX = minOf(minX, f.targetX - cellM); maxX = maxOf(maxX, f.targetX + cellM)
      minY = minOf(minY, f.targetY - cellM); maxY = maxOf(maxY, f.targetY + cellM)
    }
    // Each span is at least 1.6 m, and one scale serves both axes so the aspect ratio is
    // preserved. Example: w 400, h 300, pad 40 px, spans 2.0 and 1.6 give min(320/2, 220/1.6),
    // which is 137.5 px per meter.
    val pad = 16.dp.toPx(); val spanX = maxOf(1.6, maxX - minX); val spanY = maxOf(1.6, maxY - minY)
    val scale = minOf((w - 2f*pad)/spanX.toFloat(), (h - 2f*pad)/spanY.toFloat()).toDouble()
    // Places the midpoint of the bounds at the canvas center and negates the y offset because
    // screen y grows downward.
    fun toScreen(wx: Double, wy: Double): Offset {
      val cxW = (minX + maxX) / 2.0; val cyW = (minY + maxY) / 2.0
      val sx = w / 2f + ((wx - cxW) * scale).toFloat(); val sy = h / 2f - ((wy - cyW) * scale).toFloat()
      return Offset(sx, sy)
    }

    // Grid lines sit on whole meters from floor(min) to ceil(max). The outermost lines can land in
    // the padding, outside the fitted bounds.
    val grid = Color(0xFF151C28)
    for (gx in kotlin.math.floor(minX).toInt()..kotlin.math.ceil(maxX).toInt()) {
      val a = toScreen(gx.toDouble(), minY); val b = toScreen(gx.toDouble(), maxY)
      drawLine(grid, a, b, strokeWidth = 1f)
    }
    for (gy in kotlin.math.floor(minY).toInt()..kotlin.math.ceil(maxY).toInt()) {
      val a = toScreen(minX, gy.toDouble()); val b = toScreen(maxX, gy.toDouble())
      drawLine(grid, a, b, strokeWidth = 1f)
    }

    // The cell square is at least 4 px wide, with a gap of 8% of its size capped at 2 px. Example:
    // cs 13.75 gives gap 1.1 and a drawn side of 11.55.
    val cs = (scale * cellM).toFloat().coerceAtLeast(4f)
    val half = cs / 2f
    val gap = (cs * 0.08f).coerceAtMost(2f)
    val corner = CornerRadius(3f, 3f)

    // Cells are drawn centered on their index times cellM; UNKNOWN cells are skipped by the
    // continue branch.
    for ((c, state) in map.cells) {
      val p = toScreen(c.gx.toDouble() * cellM, c.gy.toDouble() * cellM)
      val color = when (state) {
        CellState.VISITED -> Color(0xFF105460)
        CellState.FREE -> Color(0xFF1D293B)
        CellState.OBSTACLE -> Color(0xFFDC2626)
        CellState.UNKNOWN -> continue
      }
      val tl = Offset(p.x - half + gap, p.y - half + gap)
      val sz = (cs - gap * 2f).coerceAtLeast(2f)
      drawRoundRect(color = color, topLeft = tl, size = Size(sz, sz), cornerRadius = corner)
    }

    // A path needs at least two points; each trail entry destructures into world x and y.
    if (map.trail.size >= 2) {
      val path = Path(); map.trail.forEachIndexed { i, (tx, ty) ->
        val p = toScreen(tx, ty); if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
      }
      drawPath(path = path, color = MethingsColors.cyan.copy(alpha = 0.85f), style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
    }

    // Draws a faint line from the robot to the frontier target, then an outlined ring at the
    // target.
    map.frontier?.takeIf { it.hasFrontier }?.let { f ->
      val rp = toScreen(map.robotX, map.robotY); val tp = toScreen(f.targetX, f.targetY)
      drawLine(MethingsColors.amber.copy(alpha = 0.45f), rp, tp, strokeWidth = 1.5.dp.toPx())
      drawCircle(MethingsColors.amber, radius = 5.dp.toPx(), center = tp, style = Stroke(width = 2.dp.toPx()))
    }

    // Landmarks are drawn after cells and trail so they stay visible on top of them.
    map.landmarks.forEach { lm -> val p = toScreen(lm.x, lm.y); drawCircle(MethingsColors.emerald, radius = 4.dp.toPx(), center = p) }

    // Robot screen position shared by the range rays and the heading triangle.
    val rp = toScreen(map.robotX, map.robotY)
    // Range rays
    if (arState.running) {
      // Three rays at -24°, 0° and +24° relative to the robot's yaw, matching the left, center and
      // right sectors.
      val rays = listOf(
          Pair(-24.0, arState.leftMinM),
          Pair(0.0, arState.centerMinM),
          Pair(24.0, arState.rightMinM),
      )
      for ((offsetDeg, distM) in rays) {
        if (distM == null) continue
        // Only the drawn length is clamped to 0.15–2.5 m; the color uses the raw value. Example:
        // 3.2 m draws 2.5 m long in emerald.
        val clamped = distM.coerceIn(0.15, 2.5)
        // Yaw 0 points along world +Y and positive yaw turns toward +X, hence sin for x and cos
        // for y. Example: yaw 90° points east, (1, 0).
        val rad = (map.robotYawDeg + offsetDeg) * Math.PI / 180.0
        val endPt = toScreen(map.robotX + sin(rad) * clamped, map.robotY + cos(rad) * clamped)
        val rayColor = when {
          distM < 0.45 -> MethingsColors.coral.copy(alpha = 0.75f)
          distM < 0.85 -> MethingsColors.amber.copy(alpha = 0.65f)
          else -> MethingsColors.emerald.copy(alpha = 0.55f)
        }
        drawLine(rayColor, rp, endPt, strokeWidth = 1.8.dp.toPx(), cap = StrokeCap.Round)
        drawCircle(rayColor, radius = 2.5.dp.toPx(), center = endPt)
      }
    }
    // The same heading in screen space: fwdY is negated for the downward screen y. At yaw 0,
    // forward is (0, -1) and right is (1, 0), a quarter turn clockwise on screen.
    val yawRad = map.robotYawDeg * Math.PI / 180.0
    val fwdX = sin(yawRad).toFloat(); val fwdY = -cos(yawRad).toFloat()
    val rightX = cos(yawRad).toFloat(); val rightY = sin(yawRad).toFloat()
    val rLen = 8.dp.toPx(); val rWid = 5.5.dp.toPx()
    // The triangle's nose is 8 dp ahead of the robot; its base sits 5.2 dp behind the robot and
    // spreads 5.5 dp to each side.
    val nose = Offset(rp.x + fwdX * rLen, rp.y + fwdY * rLen)
    val left = Offset(rp.x - fwdX * rLen * 0.65f - rightX * rWid, rp.y - fwdY * rLen * 0.65f - rightY * rWid)
    val right = Offset(rp.x - fwdX * rLen * 0.65f + rightX * rWid, rp.y - fwdY * rLen * 0.65f + rightY * rWid)
    val tri = Path().apply { moveTo(nose.x, nose.y); lineTo(right.x, right.y); lineTo(left.x, left.y); close() }
    // Filled white first, then outlined in cyan, so the outline stays visible over the fill.
    drawPath(tri, Color.White); drawPath(tri, MethingsColors.cyan, style = Stroke(width = 1.5.dp.toPx()))
  }
}
