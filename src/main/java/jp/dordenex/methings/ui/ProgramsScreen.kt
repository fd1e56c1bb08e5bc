/*
 * Shows the agent programs held by app.programEngine as a scrolling list, with a form above it
 * that opens and closes for creating a new program. ProgramsScreen collects the engine's programs
 * flow as state, so each list the engine publishes recomposes the header count and the cards. The
 * form keeps its draft in remembered local state and reaches the engine only through upsert when
 * the save button is pressed. Each ProgramItemCard holds no state of its own: it draws one
 * AgentProgram and passes run, stop, loop toggle and delete on to engine calls keyed by that
 * program's id.
 */
package jp.dordenex.methings.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import jp.dordenex.methings.MethingsApp
import jp.dordenex.methings.program.AgentProgram
import jp.dordenex.methings.program.ProgramTrigger
import jp.dordenex.methings.ui.theme.MethingsColors
import jp.dordenex.methings.ui.theme.PanelCard
import jp.dordenex.methings.ui.theme.SectionLabel
import jp.dordenex.methings.ui.theme.StatusPill
import jp.dordenex.methings.ui.theme.TerminalBox

@Composable
fun ProgramsScreen(app: MethingsApp) {
    // collectAsState stays subscribed while this composable is in composition, so the screen
    // always shows the latest emitted list and needs no manual refresh after upsert, delete or
    // run.
    val programs by app.programEngine.programs.collectAsState()

    // The draft form state is held only in this composition through remember. It is lost if the
    // screen leaves composition, and nothing reaches the engine until the save button fires.
    var showCreate by remember { mutableStateOf(false) }
    var newName by remember { mutableStateOf("") }
    var newPrompt by remember { mutableStateOf("") }
    // A new draft starts with a manual trigger and an interval text of "60". newInterval stays a
    // string so the field can be empty while it is edited, and it is parsed only on save.
    var newTrigger by remember { mutableStateOf(ProgramTrigger.MANUAL) }
    var newInterval by remember { mutableStateOf("60") }

    // All text fields in the form share this one color set.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedBorderColor = MethingsColors.cyan,
        unfocusedBorderColor = MethingsColors.borderStrong,
        focusedContainerColor = MethingsColors.terminalBg,
        unfocusedContainerColor = MethingsColors.terminalBg,
        cursorColor = MethingsColors.cyan,
    )

    // verticalScroll scrolls the whole screen as one column, cards included. The list is a plain
    // for loop rather than a lazy list, so every card is composed at once.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PanelCard(borderColor = MethingsColors.cyanBorder) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the title column the leftover width, so the button keeps its
                // natural size at the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    SectionLabel("Autonomous Routines")
                    Spacer(Modifier.height(2.dp))
                    Text("Programs (${programs.size})", color = MethingsColors.textPrimary, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                }
                // This one button both opens and closes the form, and its label switches between
                // two texts according to showCreate. Closing the form does not clear the drafted
                // fields.
                Button(
                    onClick = { showCreate = !showCreate },
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MethingsColors.cyan, contentColor = Color(0xFF04131D)),
                ) {
                    Icon(Icons.Default.Add, null, Modifier.size(16.dp))
                    Spacer(Modifier.width(4.dp))
                    Text(if (showCreate) "閉じる" else "新規作成", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            Text(
                "カメラ・センサー・他アプリ操作・M5Stack制御を組み合わせた自律タスクを保存し、ワンタップまたは定期ループで実行できます。",
                color = MethingsColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // The form is composed only while showCreate is true. Its drafts survive closing and
        // reopening because their state is declared above this block.
        if (showCreate) {
            PanelCard {
                SectionLabel("New Program")
                OutlinedTextField(
                    value = newName,
                    onValueChange = { newName = it },
                    label = { Text("名前") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = fieldColors,
                )
                OutlinedTextField(
                    value = newPrompt,
                    onValueChange = { newPrompt = it },
                    label = { Text("指示文") },
                    placeholder = { Text("例: カメラで天気を確認し、晴れならノートに散歩を提案する") },
                    minLines = 3,
                    maxLines = 6,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = fieldColors,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // There is one chip per ProgramTrigger entry, so a new enum value gets a chip
                    // with no change here. Exactly one chip shows as selected, because every chip
                    // compares against the single newTrigger.
                    ProgramTrigger.entries.forEach { trigger ->
                        FilterChip(
                            selected = newTrigger == trigger,
                            onClick = { newTrigger = trigger },
                            label = { Text(trigger.label, fontSize = 12.sp) },
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = MethingsColors.surfaceAlt,
                                labelColor = MethingsColors.textSecondary,
                                selectedContainerColor = MethingsColors.cyanDim,
                                selectedLabelColor = MethingsColors.cyan,
                            ),
                        )
                    }
                }
                // The interval field appears only for PERIODIC. Switching back to another trigger
                // hides it but keeps its text, and that value is still parsed into intervalSec on
                // save.
                if (newTrigger == ProgramTrigger.PERIODIC) {
                    OutlinedTextField(
                        value = newInterval,
                        onValueChange = { newInterval = it.filter { c -> c.isDigit() } },
                        label = { Text("間隔 (秒)") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = fieldColors,
                    )
                }
                // The button is enabled only when both name and prompt contain non-whitespace
                // text, which matches the trim applied on save. For the interval, toIntOrNull
                // turns an empty string or a number too large for Int into null, which falls back
                // to 60. Any other value is raised to at least 10, so "5" becomes 10 and "120"
                // stays 120. enabled is true only for PERIODIC, so a periodic program starts out
                // enabled, while other triggers wait for a run. Afterwards name and prompt are
                // cleared and the form closes, but trigger and interval keep their values.
                Button(
                    onClick = {
                        app.programEngine.upsert(
                            AgentProgram(
                                name = newName.trim(),
                                prompt = newPrompt.trim(),
                                trigger = newTrigger,
                                intervalSec = newInterval.toIntOrNull()?.coerceAtLeast(10) ?: 60,
                                enabled = newTrigger == ProgramTrigger.PERIODIC,
                            )
                        )
                        newName = ""
                        newPrompt = ""
                        showCreate = false
                    },
                    enabled = newName.isNotBlank() && newPrompt.isNotBlank(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MethingsColors.emerald, contentColor = Color(0xFF041A13)),
                ) {
                    Text("作成して保存", fontWeight = FontWeight.SemiBold)
                }
            }
        }

        // Cards follow the engine's list order. Each lambda captures prog.id, so actions target a
        // program by its id rather than by its position.
        for (prog in programs) {
            ProgramItemCard(
                prog = prog,
                onRun = { app.programEngine.runOnce(prog.id) },
                onStop = { app.programEngine.stopProgram(prog.id) },
                onToggleLoop = { enabled -> app.programEngine.setEnabled(prog.id, enabled) },
                onDelete = { app.programEngine.delete(prog.id) },
            )
        }
    }
}

/**
 * Draws one program card from isRunning, trigger and enabled, and checks isRunning first in every
 * branch. It owns no state; every action is sent to the caller through a callback.
 */
@Composable
private fun ProgramItemCard(
    prog: AgentProgram,
    onRun: () -> Unit,
    onStop: () -> Unit,
    onToggleLoop: (Boolean) -> Unit,
    onDelete: () -> Unit,
) {
    // The border goes to the first matching case. A running program is cyan whatever its trigger,
    // an enabled periodic one gets half-transparent emerald, and a paused periodic or a manual
    // program gets the plain border.
    PanelCard(
        borderColor = when {
            prog.isRunning -> MethingsColors.cyan
            prog.trigger == ProgramTrigger.PERIODIC && prog.enabled -> MethingsColors.emerald.copy(alpha = 0.5f)
            else -> MethingsColors.border
        },
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(prog.name, color = MethingsColors.textPrimary, style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold))
                Spacer(Modifier.height(4.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Examples of the pill text: a running periodic program shows "RUNNING" rather
                    // than "LOOP"; an enabled periodic one with intervalSec 60 shows "LOOP 60s"; a
                    // disabled periodic one shows "PAUSED 60s"; any other trigger shows "MANUAL"
                    // whatever enabled holds. The color branches have no paused case, so a paused
                    // program gets the same muted colors as a manual one.
                    StatusPill(
                        text = when {
                            prog.isRunning -> "RUNNING"
                            prog.trigger == ProgramTrigger.PERIODIC && prog.enabled -> "LOOP ${prog.intervalSec}s"
                            prog.trigger == ProgramTrigger.PERIODIC -> "PAUSED ${prog.intervalSec}s"
                            else -> "MANUAL"
                        },
                        color = when {
                            prog.isRunning -> MethingsColors.cyan
                            prog.trigger == ProgramTrigger.PERIODIC && prog.enabled -> MethingsColors.emerald
                            else -> MethingsColors.textMuted
                        },
                        bgColor = when {
                            prog.isRunning -> MethingsColors.cyanDim
                            prog.trigger == ProgramTrigger.PERIODIC && prog.enabled -> MethingsColors.emeraldDim
                            else -> MethingsColors.surfaceAlt
                        },
                        textColor = when {
                            prog.isRunning -> MethingsColors.cyan
                            prog.trigger == ProgramTrigger.PERIODIC && prog.enabled -> MethingsColors.emerald
                            else -> MethingsColors.textSecondary
                        },
                    )
                    // lastRunAt is shown exactly as stored and is hidden while blank.
                    if (prog.lastRunAt.isNotBlank()) {
                        Text("last: ${prog.lastRunAt}", color = MethingsColors.textMuted, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                    }
                }
            }
            // The loop switch appears only for periodic programs. Its position comes from
            // prog.enabled as published by the engine, so after onToggleLoop calls setEnabled the
            // switch moves once an updated program arrives.
            if (prog.trigger == ProgramTrigger.PERIODIC) {
                Switch(
                    checked = prog.enabled,
                    onCheckedChange = onToggleLoop,
                    colors = SwitchDefaults.colors(checkedThumbColor = Color(0xFF041A13), checkedTrackColor = MethingsColors.emerald),
                )
            }
        }

        Text(prog.prompt, color = MethingsColors.textSecondary, style = MaterialTheme.typography.bodySmall)

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The stop and run buttons swap on isRunning, so only one of them is ever on screen.
            if (prog.isRunning) {
                OutlinedButton(
                    onClick = onStop,
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(1.dp, MethingsColors.coral.copy(alpha = 0.6f)),
                ) {
                    Icon(Icons.Default.Stop, null, Modifier.size(16.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("停止", fontSize = 13.sp)
                }
            } else {
                Button(
                    onClick = onRun,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MethingsColors.cyan, contentColor = Color(0xFF04131D)),
                ) {
                    Icon(Icons.Default.PlayArrow, null, Modifier.size(16.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("実行", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            // The weighted spacer pushes the delete icon to the far right of the row.
            Spacer(modifier = Modifier.weight(1f))
            // Delete calls the engine on the first tap. The card goes away when the emitted list
            // no longer contains this program.
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, null, tint = MethingsColors.coral, modifier = Modifier.size(18.dp))
            }
        }

        // The result block appears only for non-blank output. take(1000) shortens only what is
        // shown: longer output displays its first 1000 characters, and shorter output displays in
        // full.
        if (prog.lastOutput.isNotBlank()) {
            SectionLabel("Last Result")
            TerminalBox(prog.lastOutput.take(1000))
        }
    }
}
