/*
 * Exercises MiniSlamEngine through its public calls, on an engine built with 0.12 and a JSON state
 * file in the app's files directory. Moves and range observations fill the live map's cells and
 * trail. The tests then read liveMap.value, frontier and keyframe queries, relocalization, submap
 * merging, persistence and JPEG rendering. Every engine() made in one test reads the same file, so
 * a second engine sees what the first one left there. The assertions use this pose convention: yaw
 * 0 moves along +y and yaw 90 moves along +x.
 */
package jp.dordenex.methings.device

import android.app.Application
import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.File
import jp.dordenex.methings.device.MiniSlamEngine.Cell
import jp.dordenex.methings.device.MiniSlamEngine.CellState
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MiniSlamEngineTest {
    /**
     * The state file shared by every engine() in a test; theStateIsReloadedFromItsFile depends on
     * two engines reading and writing it.
     */
    private val file = File(RuntimeEnvironment.getApplication().filesDir, "slam_map_state.json")

    // The engine as ToolRegistry builds it.
    private fun engine() = MiniSlamEngine(0.12, file)

    /**
     * Observes a U-shaped room (walls x = -0.6, x = 0.96, y = -0.48, open to the north) from
     * (px, py) facing yawDeg; returns the beams that hit a wall, relative to that heading.
     */
    private fun observeRoom(slam: MiniSlamEngine, px: Double, py: Double, yawDeg: Double, stepDeg: Int): List<Pair<Double, Double>> {
        val beams = ArrayList<Pair<Double, Double>>()
        // One beam every stepDeg degrees of world bearing w, measured from +y toward +x: the unit
        // direction is (sin w, cos w), the same convention as the robot's yaw.
        for (w in 0 until 360 step stepDeg) {
            val dx = sin(Math.toRadians(w.toDouble())); val dy = cos(Math.toRadians(w.toDouble()))
            // Distance t to each wall the beam points toward, solving px + t·dx = wall or py +
            // t·dy = wall; the 1e-9 guards skip walls parallel to the beam, and the open north
            // side adds none. From the origin at w = 90, t = (0.96 − 0) / 1 = 0.96; at w = 0 only
            // dy is positive, so the list is empty and t is null.
            val t = listOfNotNull(
                if (dx > 1e-9) (0.96 - px) / dx else null,
                if (dx < -1e-9) (-0.6 - px) / dx else null,
                if (dy < -1e-9) (-0.48 - py) / dy else null,
            ).minOrNull()
            // Hits within 2.4 m become obstacle readings at the bearing relative to yawDeg; misses
            // and longer hits are reported as free out to 2.4 m and are not returned.
            if (t != null && t <= 2.4) {
                slam.markObservation(w - yawDeg, "obstacle", t)
                beams.add(w - yawDeg to t)
            } else {
                slam.markObservation(w - yawDeg, "free", 2.4)
            }
        }
        return beams
    }

    @Test
    fun movesBuildATrailAndFreeCells() {
        val slam = engine()
        // Yaw 0 carries the robot from (0, 0) to (0, 0.48); an unobstructed move reports no
        // collision and advises continuing.
        val first = slam.recordMove(0.48, yawDeg = 0.0)
        assertEquals("none", first.getString("collision_type"))
        assertEquals("continue", first.getString("recommended_action"))
        slam.recordMove(0.36, yawDeg = 90.0)
        slam.markObservation(180.0, "free", 0.5)

        val map = slam.liveMap.value
        // Each move appends its end point. The expected cells match coordinates divided by 0.12:
        // Cell(0, 2) lies midway along the first leg and Cell(3, 4) is the end point (0.36, 0.48).
        assertEquals(listOf(0.0 to 0.0, 0.0 to 0.48, 0.36 to 0.48), map.trail)
        assertEquals(90.0, map.robotYawDeg, 0.0)
        assertEquals(CellState.VISITED, map.cells[Cell(0, 2)])
        assertEquals(CellState.VISITED, map.cells[Cell(3, 4)])
        assertEquals(CellState.FREE, map.cells[Cell(3, 2)])
    }

    @Test
    fun collisionsAreClassifiedFromMotionYawAndTheBlockedFlag() {
        val slam = engine()
        // A motion score of 0.01 on a 0.25 m move counts as stalled: the pose does not advance
        // (moved_m is 0) and exactly one OBSTACLE cell is added.
        val stalled = slam.recordMove(0.25, motionScore = 0.01)
        assertEquals("head_on", stalled.getString("collision_type"))
        assertEquals("rev_and_turn_90", stalled.getString("recommended_action"))
        assertEquals(0.0, stalled.getDouble("moved_m"), 0.0)
        assertEquals(1, slam.liveMap.value.cells.values.count { it == CellState.OBSTACLE })

        // Moderate motion with a yaw change of −32 degrees is classed offset_left and the advice
        // dodges right; with blocked set and a positive yaw change the advice dodges left.
        val glancing = slam.recordMove(0.25, motionScore = 0.4, yawDeltaDeg = -32.0)
        assertEquals("offset_left", glancing.getString("collision_type"))
        assertEquals("nudge_rev_and_dodge_right", glancing.getString("recommended_action"))
        assertEquals("nudge_rev_and_dodge_left", slam.recordMove(0.2, blocked = true, yawDeltaDeg = 15.0).getString("recommended_action"))

        // No motion with blocked given explicitly as false is not classed as a collision, but
        // raises the wheel-slip warning.
        val slipping = slam.recordMove(0.25, motionScore = 0.0, blocked = false)
        assertEquals("none", slipping.getString("collision_type"))
        assertTrue(slipping.getBoolean("wheel_slip_warning"))
    }

    @Test
    fun anObstacleObservationBlocksTheFrontierBehindIt() {
        val slam = engine()
        // Free rays north to 1.0 m and east to 0.6 m; the first frontier's target_y of 1.08 is
        // nine 0.12 m cells, just beyond the end of the northern ray.
        slam.markObservation(0.0, "free", 1.0)
        slam.markObservation(90.0, "free", 0.6)
        assertEquals(1.08, slam.nextFrontier().getDouble("target_y"), 1e-9)

        // An obstacle 0.5 m north falls in the cell spanning 0.48 to 0.6, so the recomputed
        // frontier (forceNew) must lie south of 0.48, and the live map must carry the same target.
        slam.markObservation(0.0, "obstacle", 0.5)
        val after = slam.nextFrontier(forceNew = true)
        assertTrue(after.getBoolean("has_frontier"))
        assertTrue(after.getDouble("target_y") < 0.48)
        assertEquals(after.getDouble("target_y"), slam.liveMap.value.frontier!!.targetY, 0.005)
    }

    @Test
    fun aKeyframeIsRecordedTaggedQueriedAndNavigatedTo() {
        val slam = engine()
        // The robot ends at (0, 0.6) still facing 0; pkf_1 takes that position with its own yaw
        // 90, while pkf_2 is placed at (2, 2). Ids count up from pkf_1.
        slam.recordMove(0.6, yawDeg = 0.0)
        val id = slam.recordPhotoKeyframe(imagePath = "/shots/a.jpg", yawDeg = 90.0)
        assertEquals("pkf_2", slam.recordPhotoKeyframe(imagePath = "/shots/b.jpg", x = 2.0, y = 2.0, yawDeg = 0.0))
        assertEquals("pkf_1", id)
        slam.tagPhoto(id, "sofa")
        assertThrows(IllegalArgumentException::class.java) { slam.tagPhoto("pkf_9", "x") }

        // The query "SOF" finds the "sofa" tag regardless of case; a 0.5 m radius around (0, 0.6)
        // keeps pkf_1 at distance 0 and drops pkf_2, about 2.4 m away.
        val byTag = slam.queryPhotos(query = "SOF").getJSONArray("photos")
        assertEquals(1, byTag.length())
        assertEquals("/shots/a.jpg", byTag.getJSONObject(0).getString("path"))
        val near = slam.queryPhotos(radiusM = 0.5).getJSONArray("photos")
        assertEquals(listOf(id), (0 until near.length()).map { near.getJSONObject(it).getString("id") })
        assertEquals("pkf_2", slam.getLatestPhotoKeyframe()!!.id)

        // After backing up to (0, 0), the goal at (0, 0.6) is straight ahead, so
        // target_heading_deg is 0, while target_yaw_deg is the keyframe's stored 90.
        slam.recordMove(-0.6)
        val nav = slam.navigateTo(photoKeyframeId = id)
        assertFalse(nav.getBoolean("goal_reached"))
        assertTrue(nav.getBoolean("path_found"))
        assertEquals(0.0, nav.getDouble("target_heading_deg"), 0.0)
        assertEquals(90.0, nav.getDouble("target_yaw_deg"), 0.0)
        slam.recordMove(0.6)
        // Back at the keyframe's position, navigating by the tag name as a landmark reports the
        // goal reached.
        assertTrue(slam.navigateTo(landmarkName = "sofa").getBoolean("goal_reached"))
    }

    @Test
    fun relocalizeFindsAShiftedPose() {
        val slam = engine()
        // relocalize throws IllegalStateException while nothing has been mapped.
        assertThrows(IllegalStateException::class.java) { slam.relocalize() }
        // Map the room from the origin, then set the pose 0.3, −0.2 and 20 degrees off and feed
        // the same scan without changing the map; relocalize must match it back to (0, 0, 0).
        val scan = observeRoom(slam, 0.0, 0.0, 0.0, 10)
        slam.setPose(0.3, -0.2, 20.0)
        slam.integrateScan(scan, updateMap = false)

        val r = slam.relocalize()
        assertTrue(r.toString(), r.getBoolean("applied"))
        val map = slam.liveMap.value
        assertEquals(0.0, map.robotX, 1e-6)
        assertEquals(0.0, map.robotY, 1e-6)
        assertEquals(0.0, map.robotYawDeg, 0.0)
    }

    @Test
    fun aMergedSubmapIsUndone() {
        val slam = engine()
        observeRoom(slam, 0.0, 0.0, 0.0, 3)
        val mainCells = slam.liveMap.value.cells
        // startSubmap switches to a fresh map holding a single cell, so the next observations
        // build the submap in its own frame, with the robot at its origin facing 0.
        slam.startSubmap()
        assertEquals(1, slam.liveMap.value.cells.size)
        // The robot is really at (0.24, 0.36) facing 90 degrees in the main map.
        observeRoom(slam, 0.24, 0.36, 90.0, 5)
        val subCells = slam.liveMap.value.cells

        // Merging aligns the submap with the main map: the match yields the 90 degree rotation and
        // the pose (0.24, 0.36).
        val m = slam.mergeSubmap()
        assertTrue(m.toString(), m.getBoolean("applied"))
        assertEquals(90.0, m.getDouble("dyaw_deg"), 0.0)
        assertEquals(0.24, slam.liveMap.value.robotX, 1e-6)
        assertEquals(0.36, slam.liveMap.value.robotY, 1e-6)
        assertEquals(90.0, slam.liveMap.value.robotYawDeg, 1e-6)

        // undoMerge restores the submap as it was before merging, and works only once;
        // discardSubmap then returns to the main map unchanged.
        slam.undoMerge()
        assertEquals(subCells, slam.liveMap.value.cells)
        assertThrows(IllegalStateException::class.java) { slam.undoMerge() }
        slam.discardSubmap()
        assertEquals(mainCells, slam.liveMap.value.cells)
    }

    @Test
    fun theStateIsReloadedFromItsFile() {
        val slam = engine()
        // A second engine on the same file loads the cells, landmarks, pose and keyframes these
        // calls produced, and continues keyframe numbering at pkf_2.
        slam.recordMove(0.36, yawDeg = 45.0)
        slam.addLandmark("box")
        slam.recordPhotoKeyframe(imagePath = "/shots/a.jpg", tag = "door")
        val again = engine()
        val a = slam.liveMap.value
        val b = again.liveMap.value
        assertEquals(a.cells, b.cells)
        assertEquals(a.landmarks, b.landmarks)
        assertEquals(a.robotX, b.robotX, 1e-9)
        assertEquals(slam.photoKeyframes, again.photoKeyframes)
        assertEquals("pkf_2", again.recordPhotoKeyframe(imagePath = "/shots/b.jpg"))

        // reset also clears the saved state, so a fresh engine starts with a single cell.
        again.reset()
        assertEquals(1, engine().liveMap.value.cells.size)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theMapRendersAsAJpeg() {
        val slam = engine()
        slam.recordMove(0.5)
        slam.addLandmark("sofa")
        // A JPEG 320 pixels wide, decoded back so the test can check its width and the robot's
        // pixel.
        val jpeg = slam.renderMapJpeg(320)
        val bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(320, bmp.width)
        // The robot, drawn white, sits in the middle of the fitted view.
        assertTrue(Color.red(bmp.getPixel(160, 160)) > 200 && Color.blue(bmp.getPixel(160, 160)) > 200)
    }
}
