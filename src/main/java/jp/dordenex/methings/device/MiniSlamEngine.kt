/*
 * The built-in 2-D SLAM map behind the slam_* tools: a sparse occupancy grid of square cells, the
 * robot pose and its trail, named landmarks and geo-tagged photo keyframes, kept as JSON in the
 * state file. Moves, observation rays and ARCore scans mark cells; the frontier search, navigation
 * and scan matching run breadth-first searches and correlative matches over the grid. A submap
 * freezes the main map in a sibling file until it is merged back or discarded. Every change is
 * published as a LiveMapSnapshot for the live map card. World axes: +Y is yaw 0 and positive yaw
 * turns toward +X.
 */
package jp.dordenex.methings.device

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.math.sin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * All mutable state sits behind one lock. Public methods change it under that lock, then publish a
 * snapshot and, for pose jumps, call the listener once the lock is released. cellSizeM is the edge
 * of a grid cell in meters, and cell (gx, gy) is centred on (gx·cellSizeM, gy·cellSizeM). With 0.1
 * m cells, the point (0.26, −0.04) falls in cell (3, 0). stateFile is rewritten whole on every
 * save.
 */
class MiniSlamEngine(private val cellSizeM: Double, private val stateFile: File) {
    /**
     * The state file stores each state's ordinal, so reordering these entries changes the meaning
     * of saved maps. mark never stores UNKNOWN, so an unknown cell is normally one with no entry
     * at all.
     */
    enum class CellState { UNKNOWN, FREE, VISITED, OBSTACLE }

    /**
     * Grid indexes, not meters; cx and cy turn them back into the cell centre.
     */
    data class Cell(val gx: Int, val gy: Int)

    data class Landmark(val label: String, val x: Double, val y: Double)

    /**
     * Built only from a current goal, with hasFrontier set to true; with no goal the snapshot's
     * frontier is null.
     */
    data class FrontierTarget(val hasFrontier: Boolean, val targetX: Double, val targetY: Double)

    /**
     * A copy taken under the lock in publish, so readers such as renderMapJpeg use it without
     * locking. It is a data class, so assigning an equal snapshot to the StateFlow emits nothing
     * new.
     */
    data class LiveMapSnapshot(
        val cells: Map<Cell, CellState>,
        val trail: List<Pair<Double, Double>>,
        val robotX: Double,
        val robotY: Double,
        val robotYawDeg: Double,
        val cellSizeM: Double,
        val frontier: FrontierTarget?,
        val landmarks: List<Landmark>,
    )

    /**
     * x, y and yawDeg are in the frame of the map that was active when the photo was recorded,
     * with yawDeg normalised to [0, 360). A merge rewrites them into the main map's frame.
     */
    data class SpatialPhotoKeyframe(
        val id: String,
        val path: String,
        val x: Double,
        val y: Double,
        val z: Double,
        val yawDeg: Double,
        val pitchDeg: Double,
        val quality: Double?,
        val tag: String?,
        val ocrText: String?,
        val timestampMs: Long,
    )

    /**
     * One pose tried by relocalize; yawDeg is an absolute heading, not an offset from the current
     * yaw.
     */
    data class ScanMatchCandidate(val x: Double, val y: Double, val yawDeg: Double, val score: Double)

    /**
     * Maps the submap into the main map: rotate about the submap origin by dyawDeg, then shift by
     * (dx, dy) meters. score comes from mergeSubmap's overlap formula.
     */
    data class SubmapTransform(val dx: Double, val dy: Double, val dyawDeg: Double, val score: Double)

    /**
     * tMs is 0 for points loaded from the file or merged in, so a rollback window of a few seconds
     * never removes them.
     */
    private class TrailPoint(val x: Double, val y: Double, val tMs: Long)
    /**
     * before is the cell's earlier state, or null when the cell had no entry; rollback turns null
     * back into removal.
     */
    private class CellChange(val tMs: Long, val cell: Cell, val before: CellState?)
    /**
     * sinceMs is when the goal was chosen; far mode drops the goal once it is more than 90 s old.
     */
    private class Goal(val cell: Cell, val x: Double, val y: Double, val sinceMs: Long)

    /**
     * A dense copy of a cell map for matching: bit 1 free or visited, bit 2 obstacle, bit 4 next to
     * an obstacle.
     */
    private class Raster(src: Map<Cell, CellState>) {
        /**
         * The bounds cover every source cell plus one cell on each side, so the bit-4 ring around
         * an edge obstacle still fits in the array. An empty map gives −1..1 on both axes.
         */
        val minX = (src.keys.minOfOrNull { it.gx } ?: 0) - 1
        val minY = (src.keys.minOfOrNull { it.gy } ?: 0) - 1
        val maxX = (src.keys.maxOfOrNull { it.gx } ?: 0) + 1
        val maxY = (src.keys.maxOfOrNull { it.gy } ?: 0) + 1
        /**
         * Row-major layout: cell (gx, gy) sits at (gy − minY)·w + (gx − minX). Example: with minX
         * = minY = −1 and w = 5, cell (1, 0) is at 1·5 + 2 = 7.
         */
        private val w = maxX - minX + 1
        /**
         * One byte per cell over the padded bounds; 0 means unknown or nothing recorded.
         */
        private val a = ByteArray(w * (maxY - minY + 1))

        init {
            // An obstacle sets bit 4 on itself and its eight neighbours, and bit 2 on itself, so
            // an obstacle cell reads 6 and a free cell beside one reads 5. Free and visited both
            // set bit 1, and UNKNOWN adds nothing.
            for ((c, s) in src) {
                if (s == CellState.OBSTACLE) {
                    for (dx in -1..1) for (dy in -1..1) or(c.gx + dx, c.gy + dy, 4)
                    or(c.gx, c.gy, 2)
                } else if (s != CellState.UNKNOWN) {
                    or(c.gx, c.gy, 1)
                }
            }
        }

        /**
         * ORs bits in, so one cell can carry several meanings at once. Only called with cells
         * inside the padded bounds.
         */
        private fun or(gx: Int, gy: Int, bit: Int) {
            val i = (gy - minY) * w + (gx - minX)
            a[i] = (a[i].toInt() or bit).toByte()
        }

        /**
         * Cells outside the bounds read 0, like unknown ones, so callers can probe any shifted
         * cell without a range check.
         */
        fun at(gx: Int, gy: Int): Int =
            if (gx < minX || gx > maxX || gy < minY || gy > maxY) 0 else a[(gy - minY) * w + (gx - minX)].toInt()
    }

    /**
     * Guards every mutable field below. relocalize and mergeSubmap take it only to snapshot the
     * state, then compute without it.
     */
    private val lock = Any()
    /**
     * Sparse grid: a cell with no entry is unknown.
     */
    private val cells = HashMap<Cell, CellState>()
    /**
     * Pose history for rollback and drawing. It is never empty, because clearMap and load seed a
     * point and rollback keeps at least one.
     */
    private val trail = ArrayList<TrailPoint>()
    private val landmarks = ArrayList<Landmark>()
    /**
     * Capped at 400 by recordPhotoKeyframe, which drops the oldest.
     */
    private val keyframes = ArrayList<SpatialPhotoKeyframe>()
    /**
     * Undo log for rollback, oldest first. mark trims entries more than 5 s older than the change
     * it is adding.
     */
    private val changes = ArrayDeque<CellChange>()
    private var poseX = 0.0
    private var poseY = 0.0
    private var poseYaw = 0.0
    /**
     * Only ever counts up, and is carried across submaps, so pkf ids are not reused.
     */
    private var nextKeyframeNo = 1
    /**
     * Far-mode frontier goal, kept across nextFrontier calls; clearMap resets it.
     */
    private var goal: Goal? = null
    /**
     * Beams from the last integrateScan call: a bearing relative to the heading in degrees, and a
     * range in meters.
     */
    private var lastScan: List<Pair<Double, Double>> = emptyList()
    /**
     * A non-null value marks a submap as active. It holds the main-map point the submap is
     * expected to start near, and it is saved in the state file, so an active submap survives a
     * restart.
     */
    private var submapHint: Pair<Double, Double>? = null
    /**
     * Time of the last save; saveSoon uses it for its 2 s throttle.
     */
    private var lastSaveMs = 0L

    // The frozen main map while a submap is active, and the state before the last merge.
    private val mainFile = File(stateFile.parentFile, stateFile.nameWithoutExtension + ".main.json")
    /**
     * For a state file named slam.json these are slam.main.json and slam.premerge.json, in the
     * same directory.
     */
    private val backupFile = File(stateFile.parentFile, stateFile.nameWithoutExtension + ".premerge.json")

    /**
     * Placeholder until the publish in init replaces it with the loaded map.
     */
    private val _liveMap = MutableStateFlow(LiveMapSnapshot(emptyMap(), emptyList(), 0.0, 0.0, 0.0, cellSizeM, null, emptyList()))
    val liveMap: StateFlow<LiveMapSnapshot> = _liveMap.asStateFlow()

    /**
     * Told (x, y, yaw_deg) whenever the map pose jumps (reset, relocalize, submap start, merge,
     * discard, undo), outside the engine's lock, so a pose source can re-anchor to it.
     */
    @Volatile
    var poseJumpListener: ((Double, Double, Double) -> Unit)? = null

    /**
     * A copy made under the lock, so callers can iterate it while the engine adds photos.
     */
    val photoKeyframes: List<SpatialPhotoKeyframe>
        get() = synchronized(lock) { keyframes.toList() }

    init {
        // Any failure while reading or parsing (a missing key, bad JSON or a bad cell ordinal)
        // falls back to a fresh map. load may already have half-filled the state, and clearMap
        // wipes that.
        val loaded = stateFile.exists() && runCatching { load(JSONObject(stateFile.readText())) }.isSuccess
        if (!loaded) clearMap()
        // Publishes so the flow holds the loaded map before any caller reads it.
        publish()
    }

    /**
     * Also deletes any frozen main map and merge backup, so no submap stays active and undoMerge
     * has nothing to restore. Keyframe ids start again at pkf_1.
     */
    fun reset() {
        synchronized(lock) {
            clearMap()
            nextKeyframeNo = 1
            mainFile.delete()
            backupFile.delete()
            save()
        }
        publish()
        notifyJump()
    }

    /**
     * Advances the pose by distanceM along the heading and classifies a collision from the camera's
     * motion score, the yaw change and the blocked flag. A stalled or blocked move leaves the pose
     * and marks an obstacle just ahead, turned 30 degrees toward the side that was hit.
     */
    fun recordMove(
        distanceM: Double,
        motionScore: Double? = null,
        yawDeltaDeg: Double? = null,
        blocked: Boolean? = null,
        yawDeg: Double? = null,
    ): JSONObject {
        val yd = yawDeltaDeg ?: 0.0
        // Moves shorter than 5 cm either way count as standing still, so they never produce a
        // stall or a yaw-based collision.
        val moving = abs(distanceM) >= 0.05
        // While moving, a camera motion score below 0.03 counts as a stall; without a score there
        // is never a stall.
        val stalled = moving && motionScore != null && motionScore < 0.03
        // A hit on the left front corner pivots the robot left, so the yaw change goes negative.
        fun bySide(limit: Double) = when {
            yd <= -limit -> "offset_left"
            yd >= limit -> "offset_right"
            else -> "head_on"
        }
        // Checked in order: an explicit block, then a stall unless blocked is explicitly false,
        // then a yaw swing of 25° or more while moving. Example: distance 0.3, motion 0.01, yaw
        // delta −15 and blocked null give a stall, then offset_left, then
        // nudge_rev_and_dodge_right.
        val collision = when {
            blocked == true -> bySide(10.0)
            stalled && blocked != false -> bySide(10.0)
            moving && abs(yd) >= 25.0 -> bySide(25.0)
            else -> "none"
        }
        val action = when (collision) {
            "head_on" -> "rev_and_turn_90"
            "offset_left" -> "nudge_rev_and_dodge_right"
            "offset_right" -> "nudge_rev_and_dodge_left"
            else -> "continue"
        }
        // Slip is either a stall that the caller says was not blocked, or a 10–25° yaw change
        // during a move with no collision. Example: blocked = false with motion 0.01 gives no
        // collision, a slip warning, and the full distance applied.
        val wheelSlip = (stalled && blocked == false) || (collision == "none" && moving && abs(yd) >= 10.0)
        // Only a block or a stall not ruled out by blocked = false keeps the robot in place; every
        // other case, slipping included, applies distanceM.
        val moved = if (blocked == true || (stalled && blocked != false)) 0.0 else distanceM
        val res = synchronized(lock) {
            val t = System.currentTimeMillis()
            // The absolute heading is applied before stepping, so the move goes along the new
            // heading.
            poseYaw = norm(yawDeg ?: poseYaw)
            val nx = poseX + dirX(poseYaw) * moved
            val ny = poseY + dirY(poseYaw) * moved
            // Marks the cells from the old position to the new one as visited before the pose
            // changes; with moved = 0 this touches only the current cell.
            val visited = markPath(poseX, poseY, nx, ny, t)
            poseX = nx
            poseY = ny
            // Adds a trail point only if the pose moved at least 3 cm from the last one.
            addTrail(t)
            val out = JSONObject()
                .put("collision_type", collision)
                .put("recommended_action", action)
                .put("wheel_slip_warning", wheelSlip)
                .put("moved_m", r2(moved))
                .put("cells_visited", visited)
            if (collision != "none") {
                // Offset hits are placed 30° toward the side the yaw change points to; head-on
                // hits stay straight ahead.
                val side = when (collision) { "offset_left" -> -30.0; "offset_right" -> 30.0; else -> 0.0 }
                // When reversing (negative distanceM), the hit goes behind the robot.
                val hitYaw = poseYaw + side + if (distanceM < 0) 180.0 else 0.0
                // The obstacle goes 0.18 m from the pose along the hit heading. Example: yaw 90
                // and offset_right give heading 120, so the obstacle lands at (poseX + 0.156,
                // poseY − 0.09).
                val hx = poseX + dirX(hitYaw) * 0.18
                val hy = poseY + dirY(hitYaw) * 0.18
                // Goes through mark's priority rules, so this obstacle never overwrites a visited
                // cell.
                mark(cellOf(hx, hy), CellState.OBSTACLE, t)
                out.put("obstacle_marked", JSONObject().put("x", r2(hx)).put("y", r2(hy)))
            }
            save()
            out.put("pose", poseJson())
        }
        publish()
        return res
    }

    /** Marks a ray from the robot at an absolute heading: free cells up to distanceM, and for an obstacle its end cell. */
    fun markObservation(yawDeg: Double, kind: String, distanceM: Double = 0.5): JSONObject {
        val k = kind.trim().lowercase()
        require(k == "free" || k == "obstacle") { "kind must be 'free' or 'obstacle'" }
        // Clamped to between one cell and 6 m; the reply reports the clamped value.
        val d = distanceM.coerceIn(cellSizeM, 6.0)
        val res = synchronized(lock) {
            // yawDeg is absolute, not relative to the robot. A free ray marks free cells only; an
            // obstacle ray stops before its end cell and then marks that cell as an obstacle.
            val n = markRay(poseX, poseY, yawDeg, d, k == "obstacle", System.currentTimeMillis())
            save()
            JSONObject()
                .put("ok", true)
                .put("kind", k)
                .put("yaw_deg", r1(norm(yawDeg)))
                .put("distance_m", r2(d))
                .put("cells_changed", n)
                .put("end_x", r2(poseX + dirX(yawDeg) * d))
                .put("end_y", r2(poseY + dirY(yawDeg) * d))
        }
        publish()
        return res
    }

    /** Pins a landmark distanceM ahead of the robot; a landmark with the same label is moved. */
    fun addLandmark(label: String, distanceM: Double = 0.35, yawDeg: Double? = null): JSONObject {
        val name = label.trim()
        require(name.isNotEmpty()) { "label is required" }
        val res = synchronized(lock) {
            // Without a heading, the landmark goes straight ahead along the current yaw.
            val h = yawDeg ?: poseYaw
            val lm = Landmark(name, poseX + dirX(h) * distanceM, poseY + dirY(h) * distanceM)
            // A label that matches ignoring case replaces the old entry, so no two landmarks
            // differ only in case; the new entry goes last.
            landmarks.removeAll { it.label.equals(name, ignoreCase = true) }
            landmarks.add(lm)
            save()
            JSONObject()
                .put("ok", true)
                .put("label", name)
                .put("x", r2(lm.x))
                .put("y", r2(lm.y))
                .put("landmark_count", landmarks.size)
        }
        publish()
        return res
    }

    /**
     * Picks an unknown cell next to reachable free space. Far mode keeps a distant goal until it is
     * reached, explored, cut off or 90 s old; local mode takes the nearest one each call. The reply
     * steers toward a waypoint a few cells along the BFS path.
     */
    fun nextFrontier(mode: String = "far", forceNew: Boolean = false): JSONObject {
        // Any mode except "local" (ignoring case) is far mode.
        val far = !mode.trim().equals("local", ignoreCase = true)
        val res = synchronized(lock) {
            val t = System.currentTimeMillis()
            // A BFS whose goal test is always false explores every known free or visited cell
            // reachable from the robot. Its predecessor map therefore also serves as the reachable
            // set.
            val prev = bfs(cellOf(poseX, poseY), allowUnknown = false) { false }.first
            // A frontier cell can only be approached from a reachable 4-neighbour, found in N4
            // order; null means the cell is cut off.
            fun anchorOf(c: Cell): Cell? = N4.map { (dx, dy) -> Cell(c.gx + dx, c.gy + dy) }.firstOrNull { it in prev }
            var reached = false
            goal?.let { g ->
                val explored = cells[g.cell] != null
                // Reached means within 0.25 m, or the goal cell now has a state other than
                // obstacle.
                reached = hypot(g.x - poseX, g.y - poseY) <= 0.25 || (explored && cells[g.cell] != CellState.OBSTACLE)
                // The goal is dropped for forceNew, local mode, a reached or explored goal, an age
                // over 90 s, or a lost anchor. Local mode therefore picks again on every call.
                if (forceNew || reached || explored || !far || t - g.sinceMs > 90_000L || anchorOf(g.cell) == null) goal = null
            }
            // Candidates are cells with no entry that are 4-adjacent to a reachable cell; the set
            // removes duplicates shared by neighbouring cells.
            val candidates = HashSet<Cell>()
            for (c in prev.keys) for ((dx, dy) in N4) {
                val n = Cell(c.gx + dx, c.gy + dy)
                if (cells[n] == null) candidates.add(n)
            }
            if (goal == null && candidates.isNotEmpty()) {
                // Far mode caps distance at 4 m and adds a heading bonus; local mode uses negated
                // distance. Example: in far mode a cell 2 m dead ahead scores 2.4 and one 5 m
                // behind scores 4 − 0.4 = 3.6. In local mode a cell 0.5 m ahead scores −0.2 and
                // one 0.4 m behind scores −0.7.
                val scored = candidates.map { n ->
                    val d = hypot(cx(n) - poseX, cy(n) - poseY)
                    val align = cos(Math.toRadians(angDelta(poseYaw, bearing(poseX, poseY, cx(n), cy(n)))))
                    n to if (far) min(d, 4.0) + 0.4 * align else -d + 0.3 * align
                }
                // The first entry after sorting with SuggestFrontierScoreDescending becomes the
                // goal, and its timestamp starts the 90 s limit.
                val best = scored.sortedWith(SuggestFrontierScoreDescending()).first().first
                goal = Goal(best, cx(best), cy(best), t)
            }
            val out = JSONObject()
                .put("mode", if (far) "far" else "local")
                .put("goal_reached", reached)
                .put("frontier_count", candidates.size)
            // A local copy, so the goal field can be read as non-null below.
            val g = goal
            if (g == null) {
                out.put("has_frontier", false)
                    .put("target_yaw_deg", r1(poseYaw))
                    .put("turn_delta_deg", 0.0)
                    .put("message", "no reachable frontier: the known map is explored")
            } else {
                // The path runs from the robot to the anchor and then to the frontier cell. pathTo
                // leaves out the start, so when the anchor is the robot's own cell the path is
                // just the frontier cell.
                val path = pathTo(prev, anchorOf(g.cell)!!) + g.cell
                // Steers at the fourth cell along the path, or at the last cell when the path is
                // shorter. Example: a 2-cell path steers at its frontier cell.
                val wp = path[min(3, path.lastIndex)]
                val heading = bearing(poseX, poseY, cx(wp), cy(wp))
                out.put("has_frontier", true)
                    .put("target_x", r2(g.x))
                    .put("target_y", r2(g.y))
                    .put("waypoint_x", r2(cx(wp)))
                    .put("waypoint_y", r2(cy(wp)))
                    .put("target_yaw_deg", r1(heading))
                    .put("turn_delta_deg", r1(angDelta(poseYaw, heading)))
                    .put("distance_m", r2(hypot(g.x - poseX, g.y - poseY)))
            }
            // Clearance looks up to 2 m straight ahead and 35° to either side. ascii_map reads the
            // waypoint back from this JSON, so the waypoint keys must be added before this point.
            out.put("sector_clearance", JSONObject()
                .put("left_m", r2(clearance(poseYaw - 35.0)))
                .put("center_m", r2(clearance(poseYaw)))
                .put("right_m", r2(clearance(poseYaw + 35.0))))
                .put("ascii_map", asciiMap(wpOf(out)))
                .put("pose", poseJson())
        }
        publish()
        return res
    }

    /** Stores a photo with the pose it was taken from and returns its id, pkf_N. */
    fun recordPhotoKeyframe(
        imagePath: String,
        x: Double = poseX,
        y: Double = poseY,
        z: Double = 0.0,
        yawDeg: Double = poseYaw,
        pitchDeg: Double = 0.0,
        quality: Double? = null,
        tag: String? = null,
        ocrText: String? = null,
    ): String = synchronized(lock) {
        // Post-increment: the first keyframe is pkf_1 and the counter then moves on to 2.
        val id = "pkf_${nextKeyframeNo++}"
        // A blank tag is stored as null and the yaw is normalised; the timestamp is taken now, not
        // from the photo.
        keyframes.add(SpatialPhotoKeyframe(id, imagePath, x, y, z, norm(yawDeg), pitchDeg, quality, tag?.trim()?.ifEmpty { null }, ocrText, System.currentTimeMillis()))
        // Keeps at most 400 photos by dropping the oldest, so ids of dropped photos no longer
        // resolve.
        if (keyframes.size > 400) keyframes.removeAt(0)
        save()
        id
    }

    fun getLatestPhotoKeyframe(): SpatialPhotoKeyframe? = synchronized(lock) { keyframes.lastOrNull() }

    /**
     * Both the id and the tag are trimmed. An unknown id or blank tag throws
     * IllegalArgumentException before anything changes.
     */
    fun tagPhoto(keyframeId: String, tag: String): JSONObject = synchronized(lock) {
        val i = keyframes.indexOfFirst { it.id == keyframeId.trim() }
        require(i >= 0) { "unknown keyframe_id: $keyframeId" }
        require(tag.isNotBlank()) { "tag is required" }
        keyframes[i] = keyframes[i].copy(tag = tag.trim())
        save()
        JSONObject().put("ok", true).put("keyframe", keyframeJson(keyframes[i]))
    }

    /**
     * Filters photos by distance, heading and tag or OCR text. With a place the nearest come first,
     * otherwise the newest.
     */
    fun queryPhotos(
        x: Double? = null,
        y: Double? = null,
        radiusM: Double? = null,
        yawDeg: Double? = null,
        yawToleranceDeg: Double = 45.0,
        query: String? = null,
        limit: Int = 12,
    ): JSONObject {
        // A blank query means no text filter; otherwise it matches as a lowercase substring of the
        // tag or the OCR text.
        val q = query?.trim()?.lowercase()?.ifEmpty { null }
        // The list and reference point are copied under the lock and filtered without it; a
        // missing x or y falls back to the robot's position.
        val (list, cx, cy) = synchronized(lock) { Triple(keyframes.toList(), x ?: poseX, y ?: poseY) }
        // Giving x, y or radius switches to QueryPhotosScoreAscending on distance and adds
        // distance_m. Yaw and text filters alone sort with QueryPhotosTimestampDescending.
        val byPlace = radiusM != null || x != null || y != null
        val hits = list.mapNotNull { k ->
            val d = hypot(k.x - cx, k.y - cy)
            when {
                radiusM != null && d > radiusM -> null
                // Compares headings through angDelta, so 350° and 10° are 20° apart and both pass
                // the default 45° tolerance.
                yawDeg != null && abs(angDelta(k.yawDeg, yawDeg)) > yawToleranceDeg -> null
                q != null && k.tag?.lowercase()?.contains(q) != true && k.ocrText?.lowercase()?.contains(q) != true -> null
                else -> k to d
            }
        }
        val sorted = if (byPlace) hits.sortedWith(QueryPhotosScoreAscending()) else hits.sortedWith(QueryPhotosTimestampDescending())
        val photos = JSONArray()
        // The limit is clamped to 1–200, so a limit of 0 still returns one photo when any match.
        for ((k, d) in sorted.take(limit.coerceIn(1, 200))) {
            photos.put(keyframeJson(k).apply { if (byPlace) put("distance_m", r2(d)) })
        }
        return JSONObject().put("count", photos.length()).put("total_keyframes", list.size).put("photos", photos)
    }

    /**
     * Steers toward a point, a landmark or photo tag, or a photo keyframe's shooting pose: a BFS
     * over known free cells, else through unknown ones, gives the next waypoint.
     */
    fun navigateTo(
        targetX: Double? = null,
        targetY: Double? = null,
        targetYawDeg: Double? = null,
        landmarkName: String? = null,
        photoKeyframeId: String? = null,
        toleranceM: Double = 0.25,
    ): JSONObject = synchronized(lock) {
        var finalYaw = targetYawDeg
        val source: String
        val tx: Double
        val ty: Double
        // Priority order: a photo id, then a landmark name, then raw coordinates; blank strings
        // count as not given.
        if (!photoKeyframeId.isNullOrBlank()) {
            val k = keyframes.firstOrNull { it.id == photoKeyframeId.trim() }
            requireNotNull(k) { "unknown photo_keyframe_id: $photoKeyframeId" }
            tx = k.x; ty = k.y; finalYaw = finalYaw ?: k.yawDeg; source = "photo"
        } else if (!landmarkName.isNullOrBlank()) {
            val name = landmarkName.trim()
            // An exact label match (ignoring case) wins over a substring match. Only when no
            // landmark matches is the newest photo whose tag contains the name used, and that
            // photo also supplies the final yaw.
            val lm = landmarks.firstOrNull { it.label.equals(name, true) } ?: landmarks.firstOrNull { it.label.contains(name, true) }
            val k = if (lm == null) keyframes.lastOrNull { it.tag?.contains(name, true) == true } else null
            require(lm != null || k != null) { "no landmark or photo tag matches '$name'" }
            tx = lm?.x ?: k!!.x; ty = lm?.y ?: k!!.y
            if (k != null) finalYaw = finalYaw ?: k.yawDeg
            source = if (lm != null) "landmark" else "photo_tag"
        } else {
            require(targetX != null && targetY != null) { "target_x and target_y, landmark_name or photo_keyframe_id is required" }
            tx = targetX; ty = targetY; source = "xy"
        }
        val dist = hypot(tx - poseX, ty - poseY)
        val reached = dist <= toleranceM
        // Goal cells are those whose centre lies within the tolerance of the target, but never
        // less than one cell width, so a tiny tolerance still leaves a cell to find.
        val near = max(toleranceM, cellSizeM)
        val isGoal = { c: Cell -> hypot(cx(c) - tx, cy(c) - ty) <= near }
        val start = cellOf(poseX, poseY)
        // Tries known cells first and steps into unknown cells near the known area only when that
        // search fails. If both fail, the path is null.
        val path = if (reached) emptyList() else {
            val known = bfs(start, allowUnknown = false, isGoal)
            val found = if (known.second != null) known else bfs(start, allowUnknown = true, isGoal)
            found.second?.let { pathTo(found.first, it) }
        }
        // Takes the fourth path cell, or the last one. With no path, or an empty one, the target
        // itself becomes the waypoint.
        val wp = path?.getOrNull(min(3, path.lastIndex))
        val wx = wp?.let { cx(it) } ?: tx
        val wy = wp?.let { cy(it) } ?: ty
        // Once the target is reached, the heading is the requested final yaw or the current one;
        // otherwise it points at the waypoint.
        val heading = if (reached) finalYaw ?: poseYaw else bearing(poseX, poseY, wx, wy)
        val out = JSONObject()
            .put("target_source", source)
            .put("target_x", r2(tx))
            .put("target_y", r2(ty))
            .put("distance_m", r2(dist))
            .put("goal_reached", reached)
            .put("path_found", path != null)
            .put("path_cells", path?.size ?: 0)
            .put("waypoint_x", r2(wx))
            .put("waypoint_y", r2(wy))
            .put("target_heading_deg", r1(norm(heading)))
            .put("turn_delta_deg", r1(angDelta(poseYaw, heading)))
            .put("pose", poseJson())
        // Present only when a final yaw was given or taken from a photo.
        finalYaw?.let { out.put("target_yaw_deg", r1(norm(it))).put("final_turn_delta_deg", r1(angDelta(poseYaw, it))) }
        out
    }

    /** Sets the map pose outright, as a jump: for an explicit pose, a keyframe or a re-anchor. */
    fun setPose(x: Double, y: Double, yawDeg: Double) {
        // Unlike updatePose, this marks no cells between the old pose and the new one; it saves at
        // once and reports a jump.
        synchronized(lock) {
            poseX = x
            poseY = y
            poseYaw = norm(yawDeg)
            addTrail(System.currentTimeMillis())
            save()
        }
        publish()
        notifyJump()
    }

    /** Moves the pose as a pose source reports it, marking the cells passed as visited. */
    fun updatePose(x: Double, y: Double, yawDeg: Double) {
        // The pose source's small steps are throttled through saveSoon and are not reported as
        // jumps.
        synchronized(lock) {
            val t = System.currentTimeMillis()
            markPath(poseX, poseY, x, y, t)
            poseX = x
            poseY = y
            poseYaw = norm(yawDeg)
            addTrail(t)
            saveSoon()
        }
        publish()
    }

    /**
     * Keeps a depth scan (bearing from the heading in degrees, range in meters) for scan matching,
     * and unless the pose is in doubt marks each beam: free along it, an obstacle at its end.
     */
    fun integrateScan(beams: List<Pair<Double, Double>>, updateMap: Boolean = true) {
        synchronized(lock) {
            // Beams are kept even when the map is not updated, so relocalize can still match them.
            lastScan = beams.toList()
            // Returns without publishing, since no cell changed.
            if (!updateMap) return
            val t = System.currentTimeMillis()
            // Each beam's bearing is added to the current heading; its end cell is marked as an
            // obstacle and the cells before it as free.
            for ((b, r) in beams) markRay(poseX, poseY, poseYaw + b, r, true, t)
            saveSoon()
        }
        publish()
    }

    /** Undoes the cell changes and trail of the last windowMs and returns the pose left, (x, y, yaw_deg). */
    fun rollback(windowMs: Long): Triple<Double, Double, Double> {
        val res = synchronized(lock) {
            val cutoff = System.currentTimeMillis() - windowMs
            // Undoes the newest change first, so a cell changed twice in the window ends in the
            // state it had before the window. mark keeps only about 5 s of history, so longer
            // windows undo no more than that.
            while (changes.isNotEmpty() && changes.last().tMs >= cutoff) {
                val c = changes.removeLast()
                if (c.before == null) cells.remove(c.cell) else cells[c.cell] = c.before
            }
            // Always keeps at least one trail point, even if every point is inside the window.
            while (trail.size > 1 && trail.last().tMs >= cutoff) trail.removeAt(trail.lastIndex)
            // The pose goes back to the last trail point left; yaw is not changed.
            poseX = trail.last().x
            poseY = trail.last().y
            save()
            Triple(poseX, poseY, poseYaw)
        }
        publish()
        return res
    }

    /**
     * Correlative scan match: the last depth scan is laid over the grid from every cell within the
     * radius of the hint and every 3 degrees of heading. A beam ending on an obstacle scores 1, next
     * to one 0.5, and a beam passing through an obstacle costs 0.5. The best pose is applied when
     * its score and its margin over the best distinct pose are high enough.
     */
    fun relocalize(
        hintX: Double? = null,
        hintY: Double? = null,
        searchRadiusM: Double = 0.65,
        minScore: Double = 0.60,
        minMargin: Double = 0.03,
        apply: Boolean = true,
    ): JSONObject {
        val (scan, raster, centre) = synchronized(lock) {
            // Takes the scan, a raster of the cells and the search centre under the lock; the
            // scoring below runs without it.
            Triple(lastScan, Raster(cells), cellOf(hintX ?: poseX, hintY ?: poseY))
        }
        // Throws IllegalStateException when no scan is kept; clearMap and load also empty it.
        check(scan.isNotEmpty()) { "no live depth scan to match; start ar_slam or pass x, y and yaw_deg" }
        val radius = searchRadiusM.coerceIn(cellSizeM, 2.5)
        // Example: with 0.25 m cells and the default 0.65 m radius, steps = ceil(2.6) = 3. That
        // gives 21 cells in the disk and 2,520 candidate poses.
        val steps = ceil(radius / cellSizeM).toInt()
        val candidates = ArrayList<ScanMatchCandidate>()
        for (i in -steps..steps) for (j in -steps..steps) {
            // The 1e-9 slack keeps offsets lying exactly on the radius in spite of rounding.
            if (hypot(i.toDouble(), j.toDouble()) * cellSizeM > radius + 1e-9) continue
            val px = (centre.gx + i) * cellSizeM
            val py = (centre.gy + j) * cellSizeM
            // 120 headings 3° apart (0 to 357) are tried at each cell, independent of the current
            // yaw, so a badly wrong heading can still be found.
            for (k in 0 until 120) candidates.add(ScanMatchCandidate(px, py, k * 3.0, scanScore(scan, px, py, k * 3.0, raster)))
        }
        val sorted = candidates.sortedWith(RelocalizeScoreDescending())
        val best = sorted.first()
        // The runner-up must lie more than 0.25 m or 15° from the best pose, so near-copies of the
        // best pose do not shrink the margin. With no such pose the margin is the whole score.
        val second = sorted.firstOrNull { hypot(it.x - best.x, it.y - best.y) > 0.25 || abs(angDelta(it.yawDeg, best.yawDeg)) > 15.0 }
        // Example: a best score of 0.72 and a distinct second of 0.70 give a margin of 0.02, below
        // the default 0.03, so the pose is not applied.
        val margin = best.score - (second?.score ?: 0.0)
        // The caller's thresholds are clamped to 0.3–0.99 and 0–0.5.
        val ms = minScore.coerceIn(0.3, 0.99)
        val mm = minMargin.coerceIn(0.0, 0.5)
        val reason = when {
            best.score < ms -> "score below min_score"
            margin < mm -> "ambiguous: margin below min_margin"
            !apply -> "apply=false"
            else -> null
        }
        // Called outside the lock; setPose takes the lock itself, saves, publishes and notifies
        // the jump listener.
        if (reason == null) setPose(best.x, best.y, best.yawDeg)
        return JSONObject()
            .put("mode", "scan_match")
            .put("applied", reason == null)
            .put("x", r2(best.x))
            .put("y", r2(best.y))
            .put("yaw_deg", r1(best.yawDeg))
            .put("score", r3(best.score))
            .put("second_score", r3(second?.score ?: 0.0))
            .put("margin", r3(margin))
            .put("min_score", ms)
            .put("min_margin", mm)
            .put("beams", scan.size)
            .put("candidates", candidates.size)
            .apply { if (reason != null) put("reason", reason) }
            .put("pose", synchronized(lock) { poseJson() })
    }

    /** Freezes the main map in its own file and starts an empty submap at (0, 0, 0). */
    fun startSubmap(hintX: Double? = null, hintY: Double? = null): JSONObject {
        val res = synchronized(lock) {
            // Only one submap at a time; the check runs before anything is written.
            check(submapHint == null) { "a submap is already active; merge or discard it first" }
            // The frozen map is written while the hint is still null, so the main file carries no
            // submap_hint.
            writeAtomic(mainFile, toJson())
            // The hint is in main-map coordinates and defaults to the current pose, which is where
            // the submap's origin is expected to lie.
            val hint = (hintX ?: poseX) to (hintY ?: poseY)
            val mainCells = cells.size
            // clearMap would reset the keyframe counter, so it is saved and restored around the
            // clear.
            val no = nextKeyframeNo
            clearMap()
            nextKeyframeNo = no
            // Setting the hint marks the submap active, and the save right after stores it.
            submapHint = hint
            save()
            JSONObject()
                .put("ok", true)
                .put("submap_active", true)
                .put("hint_x", r2(hint.first))
                .put("hint_y", r2(hint.second))
                .put("main_cells", mainCells)
        }
        publish()
        notifyJump()
        return res
    }

    /**
     * Aligns the submap to the frozen main map over SE(2): every 5 degrees of rotation and every
     * cell of offset around the hint (or over the whole main map when global). Submap obstacles
     * landing on main obstacles and submap free cells landing on main free cells make the score.
     * Overlapping photo pairs are compared with visualSimilarity when given. A merge that passes
     * saves the pre-merge state for undoMerge.
     */
    fun mergeSubmap(
        searchRadiusM: Double = 2.0,
        global: Boolean = false,
        minScore: Double? = null,
        minMargin: Double? = null,
        visualVerify: Boolean = true,
        minVisualScore: Double = 0.55,
        apply: Boolean = true,
        visualSimilarity: ((String, String) -> Double)? = null,
    ): JSONObject {
        // The submap state and the frozen main map are read as JSON under the lock; the search
        // works on these copies.
        val (subJson, mainJson, hint) = synchronized(lock) {
            val h = submapHint
            checkNotNull(h) { "no active submap; call slam_start_submap first" }
            Triple(toJson(), JSONObject(mainFile.readText()), h)
        }
        val subCells = cellsOf(subJson)
        val main = Raster(cellsOf(mainJson))
        // Obstacle cells drive the hit score; free and visited cells drive the agreement score.
        val subObs = subCells.filterValues { it == CellState.OBSTACLE }.keys.toList()
        val subFree = subCells.filterValues { it == CellState.FREE || it == CellState.VISITED }.keys.toList()
        // Throws IllegalStateException when the submap has no obstacles; nothing changes.
        check(subObs.isNotEmpty()) { "the submap has no obstacles to align yet" }
        // Global searches default to stricter thresholds (0.74 and 0.07 against 0.65 and 0.05);
        // caller values are clamped the same way.
        val ms = (minScore ?: if (global) 0.74 else 0.65).coerceIn(0.3, 0.99)
        val mm = (minMargin ?: if (global) 0.07 else 0.05).coerceIn(0.0, 0.5)
        val hintCell = cellOf(hint.first, hint.second)
        // Example: with 0.25 m cells, the default 2.0 m radius gives 8 cells of offset each way;
        // the radius is clamped to 0.4–5 m.
        val steps = ceil(searchRadiusM.coerceIn(0.4, 5.0) / cellSizeM).toInt()
        // In global mode every cell of the padded main-map bounds is tried as an offset; otherwise
        // a square around the hint cell is tried, trimmed to a disk below.
        val xs = if (global) main.minX..main.maxX else hintCell.gx - steps..hintCell.gx + steps
        val ys = if (global) main.minY..main.maxY else hintCell.gy - steps..hintCell.gy + steps
        val candidates = ArrayList<SubmapTransform>()
        // 72 rotations 5° apart. The submap cells are rotated once per angle, so the offset loops
        // only do raster lookups.
        for (k in 0 until 72) {
            val d = k * 5.0
            // Rotation is about the submap origin, the pose where the submap started, and each
            // rotated centre is snapped back to a cell.
            val ro = subObs.map { rotateCell(it, d) }
            val rf = subFree.map { rotateCell(it, d) }
            for (ox in xs) for (oy in ys) {
                if (!global && hypot((ox - hintCell.gx).toDouble(), (oy - hintCell.gy).toDouble()) > steps) continue
                var hit = 0.0
                var known = 0
                // A submap obstacle on a main obstacle scores 1, and one beside a main obstacle
                // scores 0.5. Any landing on a nonzero main cell counts toward overlap.
                for (c in ro) {
                    val m = main.at(c.gx + ox, c.gy + oy)
                    hit += if (m and 2 != 0) 1.0 else if (m and 4 != 0) 0.5 else 0.0
                    if (m != 0) known++
                }
                var agree = 0
                var freeKnown = 0
                for (c in rf) {
                    val m = main.at(c.gx + ox, c.gy + oy)
                    if (m != 0) { known++; freeKnown++ }
                    // Agreement means the main cell is free or visited and not an obstacle; free
                    // cells landing on unknown main cells neither help nor hurt.
                    if (m and 2 == 0 && m and 1 != 0) agree++
                }
                // Placements where fewer than 8 submap cells land on known main cells are skipped.
                if (known < 8) continue
                // Example: 20 obstacles, with 12 on main obstacles and 4 beside one, give hit 14
                // and 0.6·14/20 = 0.42. 50 free cells, with 30 on known main cells and 27 of those
                // free, give 0.4·27/30 = 0.36, for a total of 0.78.
                val score = 0.6 * hit / ro.size + 0.4 * (if (freeKnown > 0) agree.toDouble() / freeKnown else 0.0)
                // Placements scoring below 0.3 are not kept, which also bounds the candidate list.
                if (score >= 0.3) candidates.add(SubmapTransform(ox * cellSizeM, oy * cellSizeM, d, score))
            }
        }
        // Highest score first; sortedWith is stable, so tied scores keep their order of
        // generation.
        val sorted = candidates.sortedWith(MergeSubmapScoreDescending())
        val best = sorted.firstOrNull()
        val out = JSONObject().put("global", global).put("min_score", ms).put("min_margin", mm).put("candidates", candidates.size)
        // Nothing above the floor: the reply reports the thresholds and count but no transform,
        // and nothing changes.
        if (best == null) return out.put("applied", false).put("reason", "no overlapping alignment found")
        // The runner-up must be more than two cells or 10° away from the best, so shifted copies
        // of the same fit do not count as rivals.
        val second = sorted.firstOrNull {
            hypot(it.dx - best.dx, it.dy - best.dy) > 2 * cellSizeM + 1e-9 || abs(angDelta(it.dyawDeg, best.dyawDeg)) > 10.0
        }
        val margin = best.score - (second?.score ?: 0.0)
        out.put("dx", r2(best.dx)).put("dy", r2(best.dy)).put("dyaw_deg", r1(best.dyawDeg))
            .put("score", r3(best.score)).put("second_score", r3(second?.score ?: 0.0)).put("margin", r3(margin))
        // Visual cross-check: each submap photo against main photos shot near the same place and heading.
        var visualOk = true
        if (visualVerify && visualSimilarity != null) {
            val mainKfs = keyframesOf(mainJson)
            val scores = keyframesOf(subJson).mapNotNull { s ->
                val (mx, my) = transform(s.x, s.y, best)
                val yaw = s.yawDeg + best.dyawDeg
                // Compares against main photos within 0.6 m and 35° of that mapped pose and keeps
                // the best similarity; submap photos with no such neighbour drop out.
                mainKfs.filter { hypot(it.x - mx, it.y - my) <= 0.6 && abs(angDelta(it.yawDeg, yaw)) <= 35.0 }
                    .maxOfOrNull { visualSimilarity(s.path, it.path) }
            }
            out.put("visual_pairs", scores.size)
            if (scores.isNotEmpty()) {
                val v = scores.average()
                out.put("visual_score", r3(v))
                // With no pairs, visualOk stays true, so a merge is not rejected for lack of
                // photos; the threshold is clamped to 0.2–0.95.
                visualOk = v >= minVisualScore.coerceIn(0.2, 0.95)
            }
        }
        // Reasons are reported in this order; the first failing check is the one returned.
        val reason = when {
            best.score < ms -> "score below min_score"
            margin < mm -> "ambiguous: margin below min_margin"
            !visualOk -> "visual check failed: visual_score below min_visual_score"
            !apply -> "apply=false"
            else -> null
        }
        if (reason != null) return out.put("applied", false).put("reason", reason)
        synchronized(lock) {
            // The backup holds both the submap state and the frozen main map, which is what
            // undoMerge restores.
            writeAtomic(backupFile, JSONObject().put("state", subJson).put("main", mainJson))
            // Trail, landmarks and keyframes are copied from the live state before load replaces
            // them.
            val subTrail = trail.map { it.x to it.y }
            val subLandmarks = landmarks.toList()
            val subKfs = keyframes.toList()
            val (sx, sy) = transform(poseX, poseY, best)
            val syaw = poseYaw + best.dyawDeg
            val no = nextKeyframeNo
            // Loading the main JSON resets everything to the frozen state, and the hint is cleared
            // because the main file was saved without one.
            load(mainJson)
            val t = System.currentTimeMillis()
            // Goes through mark, so a submap visited cell overrides anything, a submap obstacle
            // replaces only free or unknown main cells, and a submap free cell fills only unknown
            // ones.
            for ((c, s) in subCells) {
                val (mx, my) = transform(cx(c), cy(c), best)
                mark(cellOf(mx, my), s, t)
            }
            for ((px, py) in subTrail) {
                val (mx, my) = transform(px, py, best)
                // Merged trail points get time 0, so rollback leaves them alone.
                trail.add(TrailPoint(mx, my, 0L))
            }
            for (l in subLandmarks) {
                val (mx, my) = transform(l.x, l.y, best)
                // A submap landmark replaces a main one with the same label, ignoring case.
                landmarks.removeAll { it.label.equals(l.label, true) }
                landmarks.add(Landmark(l.label, mx, my))
            }
            for (k in subKfs) {
                val (mx, my) = transform(k.x, k.y, best)
                // Keyframes keep their ids; position and yaw move into the main frame.
                keyframes.add(k.copy(x = mx, y = my, yawDeg = norm(k.yawDeg + best.dyawDeg)))
            }
            // The merged cells are not the last moments of a drive, so a rollback must not undo them.
            changes.clear()
            poseX = sx
            poseY = sy
            poseYaw = norm(syaw)
            // Keeps the larger counter, so the ids of photos taken in the submap are not handed
            // out again.
            nextKeyframeNo = max(no, nextKeyframeNo)
            // Deleting the frozen map leaves no submap behind; the backup stays for undoMerge.
            mainFile.delete()
            save()
            out.put("applied", true).put("pose", poseJson())
        }
        publish()
        notifyJump()
        return out
    }

    /** Drops the submap and brings back the frozen main map and its pose. */
    fun discardSubmap(): JSONObject {
        val res = synchronized(lock) {
            // Throws IllegalStateException with no active submap; the check comes before the main
            // file is read.
            checkNotNull(submapHint) { "no active submap to discard" }
            val no = nextKeyframeNo
            // The main file has no hint, so loading it ends the submap and brings back the pose
            // saved at submap start.
            load(JSONObject(mainFile.readText()))
            // Keeps the larger counter, so ids used in the dropped submap are not reused.
            nextKeyframeNo = max(no, nextKeyframeNo)
            mainFile.delete()
            save()
            JSONObject().put("ok", true).put("discarded", true).put("cells", cells.size).put("pose", poseJson())
        }
        publish()
        notifyJump()
        return res
    }

    /** Restores the state from before the last merge: the frozen main map, and the submap with its pose. */
    fun undoMerge(): JSONObject {
        val res = synchronized(lock) {
            // The backup is deleted after use, so only the latest merge can be undone, and only
            // once.
            check(backupFile.exists()) { "no applied merge to undo" }
            val b = JSONObject(backupFile.readText())
            // Putting the frozen main map back in its file lets the restored submap be merged or
            // discarded again.
            writeAtomic(mainFile, b.getJSONObject("main"))
            // The saved submap state includes its hint, so the submap becomes active again with
            // its own pose.
            load(b.getJSONObject("state"))
            backupFile.delete()
            save()
            JSONObject()
                .put("ok", true)
                .put("undone", true)
                .put("submap_active", submapHint != null)
                .put("main_cells", cellsOf(b.getJSONObject("main")).size)
                .put("pose", poseJson())
        }
        publish()
        notifyJump()
        return res
    }

    /** Draws the map top-down, north up, fitted to a square of sizePx, and returns it as JPEG bytes. */
    fun renderMapJpeg(sizePx: Int = 640): ByteArray {
        // Draws the last published snapshot and takes no lock.
        val map = liveMap.value
        val size = sizePx.coerceIn(128, 2048)
        val c = cellSizeM
        // The view starts as ±0.85 m around the robot and grows to cover each cell (with one cell
        // of margin) and the frontier.
        var minX = map.robotX - 0.85; var maxX = map.robotX + 0.85
        var minY = map.robotY - 0.85; var maxY = map.robotY + 0.85
        for (k in map.cells.keys) {
            minX = min(minX, k.gx * c - c); maxX = max(maxX, k.gx * c + c)
            minY = min(minY, k.gy * c - c); maxY = max(maxY, k.gy * c + c)
        }
        map.frontier?.let { f ->
            minX = min(minX, f.targetX - c); maxX = max(maxX, f.targetX + c)
            minY = min(minY, f.targetY - c); maxY = max(maxY, f.targetY + c)
        }
        val pad = size * 0.04f
        // Fits the larger span into the square minus 4% padding, with a span of at least 1.6 m.
        // Example: at 640 px with only the robot, the span is 1.7 m and the scale is (640 −
        // 51.2)/1.7 ≈ 346 px per meter.
        val scale = ((size - 2 * pad) / max(1.6, max(maxX - minX, maxY - minY))).toFloat()
        val midX = (minX + maxX) / 2; val midY = (minY + maxY) / 2
        fun sx(wx: Double) = size / 2f + ((wx - midX) * scale).toFloat()
        // Screen y grows downward, so world y is subtracted to keep +Y up.
        fun sy(wy: Double) = size / 2f - ((wy - midY) * scale).toFloat()
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        cv.drawColor(Color.rgb(14, 17, 24))
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.color = Color.rgb(33, 42, 56)
        p.strokeWidth = 1f
        // Grid lines are drawn on every whole meter in view.
        for (g in floor(minX).toInt()..ceil(maxX).toInt()) cv.drawLine(sx(g.toDouble()), 0f, sx(g.toDouble()), size.toFloat(), p)
        for (g in floor(minY).toInt()..ceil(maxY).toInt()) cv.drawLine(0f, sy(g.toDouble()), size.toFloat(), sy(g.toDouble()), p)
        // Squares are 92% of a cell, but at least 2 px across, so cells remain visible on very
        // large maps.
        val half = max(1f, (c * scale).toFloat() / 2f * 0.92f)
        for ((k, s) in map.cells) {
            p.color = when (s) {
                CellState.VISITED -> Color.rgb(20, 114, 128)
                CellState.FREE -> Color.rgb(35, 50, 72)
                CellState.OBSTACLE -> Color.rgb(239, 68, 68)
                // Unknown entries are left undrawn.
                CellState.UNKNOWN -> continue
            }
            val x0 = sx(k.gx * c); val y0 = sy(k.gy * c)
            cv.drawRect(x0 - half, y0 - half, x0 + half, y0 + half, p)
        }
        p.style = Paint.Style.STROKE
        p.strokeWidth = max(2f, size / 240f)
        if (map.trail.size >= 2) {
            val path = Path()
            map.trail.forEachIndexed { i, (tx, ty) -> if (i == 0) path.moveTo(sx(tx), sy(ty)) else path.lineTo(sx(tx), sy(ty)) }
            p.color = Color.rgb(34, 211, 238)
            cv.drawPath(path, p)
        }
        map.frontier?.let { f ->
            p.color = Color.rgb(245, 158, 11)
            cv.drawLine(sx(map.robotX), sy(map.robotY), sx(f.targetX), sy(f.targetY), p)
            cv.drawCircle(sx(f.targetX), sy(f.targetY), size / 80f, p)
        }
        p.style = Paint.Style.FILL
        p.textSize = size / 40f
        for (l in map.landmarks) {
            p.color = Color.rgb(16, 185, 129)
            cv.drawCircle(sx(l.x), sy(l.y), size / 110f, p)
            p.color = Color.WHITE
            cv.drawText(l.label, sx(l.x) + size / 90f, sy(l.y) - size / 90f, p)
        }
        val yaw = Math.toRadians(map.robotYawDeg)
        val r = size / 45f
        // The screen forward vector: yaw 0 points up and 90 points right, matching dirX and dirY
        // with the y axis flipped.
        val fx = sin(yaw).toFloat(); val fy = -cos(yaw).toFloat()
        val rx = sx(map.robotX); val ry = sy(map.robotY)
        val tri = Path().apply {
            // The tip sits 1.4 r ahead, and the two base corners 0.8 r behind and 0.8 r to either
            // side.
            moveTo(rx + fx * r * 1.4f, ry + fy * r * 1.4f)
            lineTo(rx - fx * r * 0.8f - fy * r * 0.8f, ry - fy * r * 0.8f + fx * r * 0.8f)
            lineTo(rx - fx * r * 0.8f + fy * r * 0.8f, ry - fy * r * 0.8f - fx * r * 0.8f)
            close()
        }
        p.color = Color.WHITE
        cv.drawPath(tri, p)
        val out = ByteArrayOutputStream()
        // JPEG quality 85; the bitmap is recycled once compressed, since it is no longer needed.
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
        bmp.recycle()
        return out.toByteArray()
    }

    // ── Grid ─────────────────────────────────────────────────────────────────

    private fun clearMap() {
        // Everything is cleared except nextKeyframeNo, which callers manage themselves.
        cells.clear(); trail.clear(); landmarks.clear(); keyframes.clear(); changes.clear()
        poseX = 0.0; poseY = 0.0; poseYaw = 0.0
        goal = null
        lastScan = emptyList()
        submapHint = null
        // The origin cell is seeded as visited and the trail gets a starting point, so
        // trail.last() always has something to read.
        cells[Cell(0, 0)] = CellState.VISITED
        trail.add(TrailPoint(0.0, 0.0, 0L))
    }

    /**
     * Visited wins over everything, an obstacle over free and unknown, free only over unknown.
     * Each change is logged for rollback.
     */
    private fun mark(c: Cell, s: CellState, tMs: Long): Boolean {
        // before is null for a cell with no entry.
        val before = cells[c]
        val changed = when (s) {
            // Examples: free becomes obstacle, and obstacle or free becomes visited. An obstacle
            // never turns free, and a visited cell never turns into an obstacle.
            CellState.VISITED -> before != CellState.VISITED
            CellState.OBSTACLE -> before == null || before == CellState.FREE
            CellState.FREE -> before == null
            CellState.UNKNOWN -> false
        }
        if (!changed) return false
        cells[c] = s
        changes.addLast(CellChange(tMs, c, before))
        // The entry just added always survives this loop, so changes is never empty here.
        while (changes.first().tMs < tMs - 5_000L) changes.removeFirst()
        return true
    }

    private fun markRay(ox: Double, oy: Double, yawDeg: Double, dist: Double, hit: Boolean, tMs: Long): Int {
        val end = cellOf(ox + dirX(yawDeg) * dist, oy + dirY(yawDeg) * dist)
        var n = 0
        // Samples every half cell from half a cell out, so no cell along the ray is skipped.
        var d = cellSizeM / 2
        while (d < dist) {
            val c = cellOf(ox + dirX(yawDeg) * d, oy + dirY(yawDeg) * d)
            // On a hit ray, sampling stops at the end cell so it is not marked free first.
            if (hit && c == end) break
            if (mark(c, CellState.FREE, tMs)) n++
            d += cellSizeM / 2
        }
        // The count covers only cells that really changed under mark's rules.
        if (hit && mark(end, CellState.OBSTACLE, tMs)) n++
        return n
    }

    private fun markPath(x0: Double, y0: Double, x1: Double, y1: Double, tMs: Long): Int {
        val len = hypot(x1 - x0, y1 - y0)
        // Samples every half cell, including both end points. Example: 0.32 m with 0.1 m cells
        // gives n = 7 and 8 samples.
        val n = ceil(len / (cellSizeM / 2)).toInt()
        var changed = 0
        for (i in 0..n) {
            // A zero-length path samples just the end point.
            val f = if (n == 0) 1.0 else i.toDouble() / n
            if (mark(cellOf(x0 + (x1 - x0) * f, y0 + (y1 - y0) * f), CellState.VISITED, tMs)) changed++
        }
        return changed
    }

    private fun addTrail(tMs: Long) {
        val last = trail.last()
        // Skips points closer than 3 cm to the last one, so jitter does not fill the trail.
        if (hypot(poseX - last.x, poseY - last.y) < 0.03) return
        trail.add(TrailPoint(poseX, poseY, tMs))
        // Caps the trail at 4000 points, dropping the oldest.
        if (trail.size > 4000) trail.removeAt(0)
    }

    /**
     * Breadth-first search over free and visited cells (and unknown ones within the known area when
     * allowed), 8-connected without cutting corners. Returns the predecessor map and the first goal
     * cell found.
     */
    private fun bfs(start: Cell, allowUnknown: Boolean, isGoal: (Cell) -> Boolean): Pair<Map<Cell, Cell>, Cell?> {
        // The raster is used here only for its bounds.
        val bounds = if (allowUnknown) Raster(cells) else null
        fun passable(c: Cell): Boolean = when (cells[c]) {
            CellState.FREE, CellState.VISITED -> true
            CellState.OBSTACLE -> false
            else -> bounds != null && c.gx in bounds.minX - 3..bounds.maxX + 3 && c.gy in bounds.minY - 3..bounds.maxY + 3
        }
        val prev = HashMap<Cell, Cell>()
        // The start maps to itself, which is how pathTo knows where to stop. The start is searched
        // from even if it is not passable.
        prev[start] = start
        val queue = ArrayDeque<Cell>()
        queue.add(start)
        while (queue.isNotEmpty()) {
            val c = queue.removeFirst()
            // The goal test runs when a cell is dequeued, so the goal returned is the fewest steps
            // from the start.
            if (isGoal(c)) return prev to c
            for ((dx, dy) in N8) {
                val n = Cell(c.gx + dx, c.gy + dy)
                if (n in prev || !passable(n)) continue
                // A diagonal step needs both orthogonal neighbours passable, so paths never
                // squeeze between two touching obstacles.
                if (dx != 0 && dy != 0 && (!passable(Cell(c.gx + dx, c.gy)) || !passable(Cell(c.gx, c.gy + dy)))) continue
                prev[n] = c
                queue.add(n)
            }
        }
        return prev to null
    }

    /** The cells from just after the start to the goal. */
    private fun pathTo(prev: Map<Cell, Cell>, goal: Cell): List<Cell> {
        val out = ArrayList<Cell>()
        var c = goal
        while (prev[c] != c) {
            out.add(c)
            // A goal missing from prev ends the walk, so the result is just that goal.
            c = prev[c] ?: break
        }
        out.reverse()
        return out
    }

    private fun clearance(yawDeg: Double): Double {
        var d = cellSizeM / 2
        while (d < 2.0) {
            // Probes every half cell along the heading and returns the distance of the first
            // obstacle; otherwise it returns the 2 m cap.
            if (cells[cellOf(poseX + dirX(yawDeg) * d, poseY + dirY(yawDeg) * d)] == CellState.OBSTACLE) return d
            d += cellSizeM / 2
        }
        return 2.0
    }

    private fun wpOf(j: JSONObject): Cell? =
        if (j.has("waypoint_x")) cellOf(j.getDouble("waypoint_x"), j.getDouble("waypoint_y")) else null

    /** 21 x 21 cells around the robot, north up: R robot, G goal, * waypoint, # obstacle, o visited, . free. */
    private fun asciiMap(wp: Cell?): String {
        val r = cellOf(poseX, poseY)
        val sb = StringBuilder()
        // Rows run from high y to low, so north is at the top; 21 rows of 21 characters, each
        // ending in a newline.
        for (gy in r.gy + 10 downTo r.gy - 10) {
            for (gx in r.gx - 10..r.gx + 10) {
                val c = Cell(gx, gy)
                sb.append(
                    when {
                        // The robot marker wins over the goal, the goal over the waypoint, and the
                        // waypoint over the cell state.
                        c == r -> 'R'
                        c == goal?.cell -> 'G'
                        c == wp -> '*'
                        else -> when (cells[c]) {
                            CellState.OBSTACLE -> '#'
                            CellState.VISITED -> 'o'
                            CellState.FREE -> '.'
                            else -> ' '
                        }
                    }
                )
            }
            sb.append('\n')
        }
        return sb.toString()
    }

    private fun scanScore(scan: List<Pair<Double, Double>>, px: Double, py: Double, yawDeg: Double, raster: Raster): Double {
        var s = 0.0
        for ((b, r) in scan) {
            val h = yawDeg + b
            // The beam end is placed from the candidate pose, so a wrong pose lands ends on empty
            // or unknown cells.
            val e = cellOf(px + dirX(h) * r, py + dirY(h) * r)
            val m = raster.at(e.gx, e.gy)
            // A cell that is itself an obstacle also carries bit 4, so bit 2 is tested first.
            s += if (m and 2 != 0) 1.0 else if (m and 4 != 0) 0.5 else 0.0
            var d = cellSizeM
            // Checks the inside of the beam from one cell out to 1.5 cells short of the end, and
            // charges at most one obstacle per beam.
            while (d < r - 1.5 * cellSizeM) {
                val c = cellOf(px + dirX(h) * d, py + dirY(h) * d)
                if (raster.at(c.gx, c.gy) and 2 != 0) { s -= 0.5; break }
                d += cellSizeM
            }
        }
        // The average is floored at 0. Example: 4 beams, two ending on obstacles, one beside an
        // obstacle and one crossing an obstacle, give (2 + 0.5 − 0.5)/4 = 0.5.
        return max(0.0, s / scan.size)
    }

    private fun rotateCell(c: Cell, dyawDeg: Double): Cell {
        // Rotates the cell centre and snaps it back to the grid, so two cells can land on the same
        // rotated cell.
        val (x, y) = rotate(cx(c), cy(c), dyawDeg)
        return cellOf(x, y)
    }

    /** Turns a point about the origin so that a heading h becomes h + dyawDeg. */
    private fun rotate(x: Double, y: Double, dyawDeg: Double): Pair<Double, Double> {
        val a = Math.toRadians(dyawDeg)
        // Example: (0, 1), which is heading 0 from the origin, turned by 90° becomes (1, 0), which
        // is heading 90.
        return (x * cos(a) + y * sin(a)) to (-x * sin(a) + y * cos(a))
    }

    private fun transform(x: Double, y: Double, t: SubmapTransform): Pair<Double, Double> {
        // Rotates first, then shifts. Example: (0, 1) with dyaw 90 and dx 2 lands at (3, 0).
        val (rx, ry) = rotate(x, y, t.dyawDeg)
        return (rx + t.dx) to (ry + t.dy)
    }

    /**
     * kotlin.math.round sends exact halves to the even integer, so 1.5 cells snaps to 2 and 0.5 to
     * 0.
     */
    private fun cellOf(x: Double, y: Double) = Cell(round(x / cellSizeM).toInt(), round(y / cellSizeM).toInt())
    private fun cx(c: Cell) = c.gx * cellSizeM
    private fun cy(c: Cell) = c.gy * cellSizeM
    /**
     * Yaw 0 points along +Y and yaw 90 along +X.
     */
    private fun dirX(yawDeg: Double) = sin(Math.toRadians(yawDeg))
    private fun dirY(yawDeg: Double) = cos(Math.toRadians(yawDeg))
    /**
     * Gives a value in [0, 360): −30 becomes 330 and 725 becomes 5.
     */
    private fun norm(deg: Double) = ((deg % 360.0) + 360.0) % 360.0
    /**
     * The signed shortest turn, in [−180, 180): from 350 to 10 it is +20, and from 10 to 350 it is
     * −20.
     */
    private fun angDelta(from: Double, to: Double) = (((to - from) % 360.0) + 540.0) % 360.0 - 180.0
    /**
     * atan2 takes x first so the result matches yaw: toward +X is 90 and toward −Y is 180.
     */
    private fun bearing(x0: Double, y0: Double, x1: Double, y1: Double) = norm(Math.toDegrees(atan2(x1 - x0, y1 - y0)))
    /**
     * Rounding helpers for replies, to 1, 2 and 3 decimals.
     */
    private fun r1(v: Double) = round(v * 10.0) / 10.0
    private fun r2(v: Double) = round(v * 100.0) / 100.0
    private fun r3(v: Double) = round(v * 1000.0) / 1000.0

    // ── State file ───────────────────────────────────────────────────────────

    private fun publish() {
        // The copy is made under the lock and assigned to the flow after the lock is released.
        _liveMap.value = synchronized(lock) {
            LiveMapSnapshot(
                HashMap(cells),
                trail.map { it.x to it.y },
                poseX,
                poseY,
                poseYaw,
                cellSizeM,
                goal?.let { FrontierTarget(true, it.x, it.y) },
                landmarks.toList(),
            )
        }
    }

    private fun notifyJump() {
        // The pose is read under the lock, but the listener runs after the lock is released.
        val (x, y, yaw) = synchronized(lock) { Triple(poseX, poseY, poseYaw) }
        poseJumpListener?.invoke(x, y, yaw)
    }

    /**
     * Rounded for replies; toJson stores the full-precision pose.
     */
    private fun poseJson() = JSONObject().put("x", r3(poseX)).put("y", r3(poseY)).put("yaw_deg", r1(poseYaw))

    /**
     * org.json's put with a null value leaves the key out, so a missing quality, tag or OCR text
     * is absent from the JSON, which is how keyframesOf spots them.
     */
    private fun keyframeJson(k: SpatialPhotoKeyframe) = JSONObject()
        .put("id", k.id)
        .put("path", k.path)
        .put("x", r3(k.x))
        .put("y", r3(k.y))
        .put("z", r3(k.z))
        .put("yaw_deg", r1(k.yawDeg))
        .put("pitch_deg", r1(k.pitchDeg))
        .put("quality", k.quality)
        .put("tag", k.tag)
        .put("ocr_text", k.ocrText)
        .put("timestamp_ms", k.timestampMs)

    private fun toJson(): JSONObject {
        val cs = JSONArray()
        // Each cell is saved as [gx, gy, ordinal].
        for ((c, s) in cells) cs.put(JSONArray().put(c.gx).put(c.gy).put(s.ordinal))
        val tr = JSONArray()
        // Trail points are rounded to millimetres, and their times are not saved.
        for (p in trail) tr.put(JSONArray().put(r3(p.x)).put(r3(p.y)))
        val lm = JSONArray()
        for (l in landmarks) lm.put(JSONObject().put("label", l.label).put("x", l.x).put("y", l.y))
        val kf = JSONArray()
        // The rounded x, y and yaw from keyframeJson are overwritten with full precision.
        for (k in keyframes) kf.put(keyframeJson(k).put("x", k.x).put("y", k.y).put("yaw_deg", k.yawDeg))
        val j = JSONObject()
            .put("cell_size_m", cellSizeM)
            .put("pose", JSONObject().put("x", poseX).put("y", poseY).put("yaw_deg", poseYaw))
            .put("cells", cs)
            .put("trail", tr)
            .put("landmarks", lm)
            .put("keyframes", kf)
            .put("next_keyframe", nextKeyframeNo)
        // Written only while a submap is active; load treats its absence as no submap.
        submapHint?.let { j.put("submap_hint", JSONObject().put("x", it.first).put("y", it.second)) }
        return j
    }

    private fun load(j: JSONObject) {
        // clearMap resets the fields the file does not set, such as the goal and the undo log. The
        // seeded cell and trail point are then replaced.
        clearMap()
        cells.clear()
        cells.putAll(cellsOf(j))
        trail.clear()
        val tr = j.getJSONArray("trail")
        for (i in 0 until tr.length()) trail.add(TrailPoint(tr.getJSONArray(i).getDouble(0), tr.getJSONArray(i).getDouble(1), 0L))
        // An empty saved trail is seeded with the origin, since trail.last() must always work.
        if (trail.isEmpty()) trail.add(TrailPoint(0.0, 0.0, 0L))
        val lm = j.getJSONArray("landmarks")
        for (i in 0 until lm.length()) lm.getJSONObject(i).let { landmarks.add(Landmark(it.getString("label"), it.getDouble("x"), it.getDouble("y"))) }
        keyframes.addAll(keyframesOf(j))
        val p = j.getJSONObject("pose")
        poseX = p.getDouble("x")
        poseY = p.getDouble("y")
        poseYaw = p.getDouble("yaw_deg")
        // Older files without a counter continue after the number of keyframes loaded.
        nextKeyframeNo = j.optInt("next_keyframe", keyframes.size + 1)
        // Restores the active-submap flag along with its hint.
        submapHint = j.optJSONObject("submap_hint")?.let { it.getDouble("x") to it.getDouble("y") }
    }

    private fun cellsOf(j: JSONObject): Map<Cell, CellState> {
        val out = HashMap<Cell, CellState>()
        val cs = j.getJSONArray("cells")
        for (i in 0 until cs.length()) {
            val a = cs.getJSONArray(i)
            // An ordinal outside CellState throws, and the caller's error handling applies.
            out[Cell(a.getInt(0), a.getInt(1))] = CellState.entries[a.getInt(2)]
        }
        return out
    }

    private fun keyframesOf(j: JSONObject): List<SpatialPhotoKeyframe> {
        val kf = j.getJSONArray("keyframes")
        return (0 until kf.length()).map { i ->
            val o = kf.getJSONObject(i)
            SpatialPhotoKeyframe(
                o.getString("id"), o.getString("path"), o.getDouble("x"), o.getDouble("y"), o.optDouble("z", 0.0),
                o.getDouble("yaw_deg"), o.optDouble("pitch_deg", 0.0), if (o.has("quality")) o.getDouble("quality") else null,
                if (o.has("tag")) o.getString("tag") else null, if (o.has("ocr_text")) o.getString("ocr_text") else null,
                o.optLong("timestamp_ms"),
            )
        }
    }

    private fun save() {
        // Stamped before writing, even if the write fails, so saveSoon waits 2 s either way.
        lastSaveMs = System.currentTimeMillis()
        writeAtomic(stateFile, toJson())
    }

    // Pose and scan updates arrive many times a second, so they write the file at most every 2 s.
    private fun saveSoon() {
        // A change made within 2 s of the last save stays only in memory until a later save.
        if (System.currentTimeMillis() - lastSaveMs >= 2_000L) save()
    }

    private fun writeAtomic(f: File, j: JSONObject) {
        // Any I/O error is swallowed, and the in-memory state goes on unchanged.
        runCatching {
            f.parentFile?.mkdirs()
            val tmp = File(f.path + ".tmp")
            tmp.writeText(j.toString())
            // Writes a temporary file and renames it over the target; if the rename fails, the
            // target is written directly.
            if (!tmp.renameTo(f)) f.writeText(j.toString())
        }
    }

    private companion object {
        /**
         * N4 holds the four edge neighbours and N8 adds the four diagonals, edge neighbours first.
         */
        val N4 = listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)
        val N8 = N4 + listOf(1 to 1, 1 to -1, -1 to 1, -1 to -1)
    }
}
