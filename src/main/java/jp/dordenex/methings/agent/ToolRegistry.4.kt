/*
 * Provides helpers that send commands to a board through a MicroPython client, and seeds an
 * editable JavaScript robot library into a script directory. Board commands go through a wrapper
 * that limits how long each call may take and drops its outcome, so callers never learn whether a
 * command failed. The heading helper returns the signed shortest turn in [-180, 180): from 350 to
 * 10 it gives (10-350+540)%360-180 = 20, and from 10 to 350 it gives -20. The library file is
 * written only when it is absent, so it serves as a default the user may edit.
 */
package jp.dordenex.methings.agent

import java.io.File
import jp.dordenex.methings.usb.MicroPythonClient
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Holds the MicroPython client and the library directory for the life of the instance. Neither is
 * reassigned, and every helper below reads them from here instead of taking them as arguments.
 */
class ToolRegistry(
  private val microPython: MicroPythonClient,
  private val jsLibDir: File,
) {
  // Sends a MicroPython command; failures and timeouts are ignored.
  private suspend fun mpy(cmd: String) {
    // Any exception from exec is caught and discarded, so a dropped connection or a bad command
    // never reaches the caller.
    runCatching {
      // The outer 900 ms limit sits just above the 800 passed to exec. A timeout yields null,
      // which is thrown away like any other result.
      withTimeoutOrNull(900L) { microPython.exec(cmd, 800L) }
    }
  }

  // Signed shortest angle from `from` to `to`, in degrees.
  private fun angDelta(from: Double, to: Double): Double = (to - from + 540.0) % 360.0 - 180.0

  /**
   * Writes a default robot.js into jsLibDir only when that file is missing, and reports neither
   * success nor failure. The script expects its host to supply tool(name, args), sleep(ms) and
   * ask_ai(...). It exports its helpers through module.exports so that run_script code can require
   * them.
   */
  private fun seedDefaultJsLibs() {
    // The file name fixes the module name: the header line in the content expects require("robot")
    // to resolve to this file.
    val robotJs = File(jsLibDir, "robot.js")
    // Returning when the file exists keeps user edits. Once robot.js exists, even if it is empty
    // or altered, it is never rewritten, so changes to the default text below reach only
    // directories that lack the file.
    if (robotJs.exists()) return
    // Write errors are swallowed and leave no file, so a later call tries again. One such error is
    // jsLibDir not existing, because writeText does not create parent folders.
    runCatching {
      // Each ${'$'} evaluates to a literal $, so the JS template literals keep their ${...}
      // placeholders. autoCalibrate pulses each candidate pin and sorts it by the sign of the yaw
      // change, then by forward motion. Positive-yaw pins become left_fwd then right_rev, the rest
      // become right_fwd then left_rev, and the result is applied only on an exact 2/2 split.
      // waitUpright needs three upright polls in a row, at least 1.2 s at 400 ms each. dodge backs
      // off and turns toward the wider side: at yaw 350, with more room on the right and no goal,
      // it returns (350+75)%360 = 65. driveLeg repeats 2.5 s segments until the distance, time or
      // dodge limit ends it.
      robotJs.writeText(
        "// Editable robot control library (load via `const robot = require(\"robot\");` inside run_script)\n" +
          "const DEFAULT_PINS = { left_fwd: 22, left_rev: 19, right_fwd: 33, right_rev: 23 };\n" +
          "function angDelta(a, b) { return ((b - a + 540) % 360) - 180; }\n" +
          "function normYaw(y) { return ((y % 360) + 360) % 360; }\n\n" +
          "async function init(opts = {}) {\n" +
          "  const pins = Object.assign({}, DEFAULT_PINS, opts.pins || {});\n" +
          "  tool(\"serial_open\", { baud_rate: opts.baud_rate || 115200 });\n" +
          "  const pwm = tool(\"motor_pwm_init\", pins);\n" +
          "  const slam = tool(\"ar_slam_start\", { reset_map: Boolean(opts.reset_map) });\n" +
          "  return { ok: Boolean(pwm.ok && slam.running), pins, slam };\n" +
          "}\n\n" +
          "async function autoCalibrate(candPins = [33, 23, 19, 22]) {\n" +
          "  tool(\"serial_open\", { baud_rate: 115200 });\n" +
          "  tool(\"ar_slam_start\", { reset_map: false });\n" +
          "  const tup = candPins.join(\",\");\n" +
          "  tool(\"mpy_exec\", {\n" +
          "    code: `from machine import Pin, PWM\\nimport time\\n_CP={p:PWM(Pin(p),freq=500,duty_u16=0) for p in (${'$'}{tup})}\\ndef _cs():\\n for x in _CP.values(): x.duty_u16(0)\\ndef _cp(p):\\n _cs(); _CP[p].duty_u16(55000); time.sleep_ms(300); _cs()\\n_cs()`\n" +
          "  });\n" +
          "  const probes = [];\n" +
          "  for (const p of candPins) {\n" +
          "    const s0 = tool(\"ar_slam_state\");\n" +
          "    tool(\"mpy_exec\", { code: `_cp(${'$'}{p})` });\n" +
          "    await sleep(240);\n" +
          "    const s1 = tool(\"ar_slam_state\");\n" +
          "    const dyaw = angDelta(s0.pose.yaw_deg, s1.pose.yaw_deg);\n" +
          "    const rad = s0.pose.yaw_deg * Math.PI / 180;\n" +
          "    const fwd = (s1.pose.x - s0.pose.x) * Math.sin(rad) + (s1.pose.y - s0.pose.y) * Math.cos(rad);\n" +
          "    probes.push({ pin: p, dyaw, fwd });\n" +
          "  }\n" +
          "  const pos = probes.filter(x => x.dyaw > 0).sort((a, b) => b.fwd - a.fwd);\n" +
          "  const neg = probes.filter(x => x.dyaw <= 0).sort((a, b) => b.fwd - a.fwd);\n" +
          "  if (pos.length === 2 && neg.length === 2) {\n" +
          "    const pins = { left_fwd: pos[0].pin, right_rev: pos[1].pin, right_fwd: neg[0].pin, left_rev: neg[1].pin };\n" +
          "    tool(\"motor_pwm_init\", pins);\n" +
          "    return { ok: true, pins, probes };\n" +
          "  }\n" +
          "  return { ok: false, probes };\n" +
          "}\n\n" +
          "async function waitUpright(maxSec = 90) {\n" +
          "  tool(\"mpy_exec\", { code: \"stop()\" });\n" +
          "  tool(\"alert_sound\", { kind: \"tip_over\", repeat: 3, volume: 95 });\n" +
          "  tool(\"tts_speak\", { text: \"倒れました。起こしてください。\" });\n" +
          "  let streak = 0;\n" +
          "  const end = Date.now() + maxSec * 1000;\n" +
          "  while (Date.now() < end) {\n" +
          "    await sleep(400);\n" +
          "    const st = tool(\"ar_slam_state\");\n" +
          "    if (!st.tipped_over) {\n" +
          "      if (++streak >= 3) {\n" +
          "        tool(\"alert_sound\", { kind: \"found\", repeat: 1, volume: 85 });\n" +
          "        tool(\"tts_speak\", { text: \"ありがとうございます。再開します。\" });\n" +
          "        await sleep(300);\n" +
          "        return true;\n" +
          "      }\n" +
          "    } else streak = 0;\n" +
          "  }\n" +
          "  return false;\n" +
          "}\n\n" +
          "async function dodge(st, hasGoal) {\n" +
          "  tool(\"mpy_exec\", { code: \"stop()\" }); await sleep(160);\n" +
          "  tool(\"mpy_exec\", { code: \"drv(-0.55,-0.55)\" }); await sleep(180);\n" +
          "  tool(\"mpy_exec\", { code: \"drv(-0.66,-0.66)\" }); await sleep(240);\n" +
          "  tool(\"mpy_exec\", { code: \"stop()\" }); await sleep(140);\n" +
          "  const l = (st.clearance && st.clearance.left_m) || 1.0;\n" +
          "  const r = (st.clearance && st.clearance.right_m) || 1.0;\n" +
          "  const openSign = r >= l ? 1 : -1;\n" +
          "  return normYaw((st.pose ? st.pose.yaw_deg : 0) + openSign * (hasGoal ? 65 : 75));\n" +
          "}\n\n" +
          "async function driveLeg(opts = {}) {\n" +
          "  const maxMs = (opts.max_duration_s || 25) * 1000;\n" +
          "  const targetDist = opts.distance_m || 4.0;\n" +
          "  const hasGoal = Boolean(opts.photo_keyframe_id || opts.landmark_name || (opts.target_x !== undefined && opts.target_y !== undefined));\n" +
          "  let trim = 0.0, dist = 0.0, dodges = 0;\n" +
          "  const t0 = Date.now();\n" +
          "  let desiredYaw = opts.target_yaw_deg;\n" +
          "  let detourUntil = 0;\n" +
          "  while (Date.now() - t0 < maxMs && dist < targetDist) {\n" +
          "    if (hasGoal && Date.now() >= detourUntil) {\n" +
          "      const nav = tool(\"slam_navigate_to\", {\n" +
          "        target_x: opts.target_x, target_y: opts.target_y,\n" +
          "        landmark_name: opts.landmark_name, photo_keyframe_id: opts.photo_keyframe_id\n" +
          "      });\n" +
          "      if (nav.goal_reached) return { ok: true, goal_reached: true, dist, dodges, pose: nav.pose };\n" +
          "      desiredYaw = nav.target_heading_deg;\n" +
          "    } else if (desiredYaw === undefined) {\n" +
          "      const fr = tool(\"slam_next_frontier\", { mode: \"far\", force_new: false });\n" +
          "      desiredYaw = fr.target_yaw_deg;\n" +
          "    }\n" +
          "    const seg = tool(\"motor_pid_drive\", {\n" +
          "      target_yaw_deg: desiredYaw, duration_ms: 2500, distance_m: Math.max(0.3, targetDist - dist),\n" +
          "      initial_trim: trim, reverse: Boolean(opts.reverse_cruise)\n" +
          "    });\n" +
          "    dist += seg.distance_m || 0;\n" +
          "    trim = seg.trim || trim;\n" +
          "    tool(\"camera_capture\", { max_edge: 640 });\n" +
          "    if (seg.stop_reason === \"tipped_over\") {\n" +
          "      if (!(await waitUpright(90))) return { ok: false, stop_reason: \"tipped_over\", dist, dodges };\n" +
          "      continue;\n" +
          "    }\n" +
          "    if ([\"obstacle\", \"side_obstacle\", \"bump\", \"pitch_warning\", \"silent_stall\", \"turn_stall\"].includes(seg.stop_reason)) {\n" +
          "      dodges++;\n" +
          "      desiredYaw = await dodge(seg, hasGoal);\n" +
          "      if (hasGoal) detourUntil = Date.now() + 1600;\n" +
          "      if (dodges >= (opts.max_dodges || 10)) return { ok: true, stop_reason: \"obstacles\", dist, dodges, pose: seg.pose };\n" +
          "    }\n" +
          "  }\n" +
          "  return { ok: true, stop_reason: \"done\", dist: Math.round(dist * 100) / 100, dodges, pose: tool(\"ar_slam_state\").pose };\n" +
          "}\n\n" +
          "async function autoLabelPhotos(maxPhotos = 6) {\n" +
          "  const q = tool(\"slam_query_photos\", { limit: 30 });\n" +
          "  const untagged = (q.photos || []).filter(p => !p.tag).slice(-maxPhotos);\n" +
          "  if (!untagged.length) return { ok: true, labeled: 0 };\n" +
          "  tool(\"camera_stitch\", {\n" +
          "    paths: untagged.map(p => p.path),\n" +
          "    labels: untagged.map((p, i) => `#${'$'}{i + 1} ${'$'}{p.id}`),\n" +
          "    columns: untagged.length <= 4 ? 2 : 3, max_edge: 1280\n" +
          "  });\n" +
          "  const ans = await ask_ai(`Contact sheet of #1..#${'$'}{untagged.length}. Reply ONLY JSON mapping \"#N\" to short Japanese furniture/place label (2-6 chars, e.g. ソファ, 棚, イス).`, true, false);\n" +
          "  const m = ans.match(/\\{[\\s\\S]*\\}/);\n" +
          "  const out = [];\n" +
          "  if (m) {\n" +
          "    const obj = JSON.parse(m[0]);\n" +
          "    untagged.forEach((p, i) => {\n" +
          "      const lbl = (obj[`#${'$'}{i + 1}`] || obj[`${'$'}{i + 1}`] || \"\").trim().slice(0, 16);\n" +
          "      if (lbl) { tool(\"slam_tag_photo\", { keyframe_id: p.id, tag: lbl }); out.push({ id: p.id, tag: lbl }); }\n" +
          "    });\n" +
          "  }\n" +
          "  return { ok: out.length > 0, labeled: out };\n" +
          "}\n\n" +
          "module.exports = { DEFAULT_PINS, init, autoCalibrate, waitUpright, dodge, driveLeg, autoLabelPhotos };",
        Charsets.UTF_8,
      )
    }
  }
}
