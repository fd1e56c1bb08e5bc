/*
 * Renders the USB serial screen. The first panel shows the attached USB devices, the connection
 * status and the connect controls. The second panel is a workbench for running MicroPython
 * snippets or sending raw serial text. Connection status and the device list come from two flows
 * on app.usbSerial that are collected as Compose state, so the screen redraws whenever that object
 * publishes new values. Every hardware action is launched on Dispatchers.IO from a
 * composition-scoped coroutine scope, and each returned string overwrites the single quickOutput
 * value shown under Output. Most controls are enabled only while serialState.connected is true, so
 * a port must be opened first.
 */
package jp.dordenex.methings.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material.icons.outlined.Architecture
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Power
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material.icons.outlined.Visibility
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
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import jp.dordenex.methings.MethingsApp
import jp.dordenex.methings.ui.theme.MethingsColors
import jp.dordenex.methings.ui.theme.PanelCard
import jp.dordenex.methings.ui.theme.SectionLabel
import jp.dordenex.methings.ui.theme.StatusPill
import jp.dordenex.methings.ui.theme.TerminalBox
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun DeviceUsbScreen(app: MethingsApp) {
    // Jobs launched from this scope belong to the composition and are cancelled when the screen
    // leaves it.
    val scope = rememberCoroutineScope()
    // serialState supplies connected, deviceName, baudRate and recentLog, and each new state the
    // flow emits recomposes the parts that read it.
    val serialState by app.usbSerial.state.collectAsState()
    // usbDevices drives only the device list display; AUTO CONNECT queries listDevices() itself
    // rather than reading this snapshot.
    val usbDevices by app.usbSerial.devices.collectAsState()

    // Chosen baud rate for the next connection. Only AUTO CONNECT reads it, so changing it while
    // connected does not alter the open port, and the status pill keeps showing
    // serialState.baudRate. 115200 is one of the three chip values, so one chip starts out
    // selected.
    val baudRateState = remember { mutableIntStateOf(115200) }
    var baudRate by baudRateState
    // True shows the MicroPython editor and false the raw command field. The two texts are
    // remembered separately, so switching modes keeps what was typed in each.
    var useMicroPythonMode by remember { mutableStateOf(true) }
    // Editor contents, prefilled with a snippet; the HARDWARE and LS / presets replace the text
    // wholesale.
    val mpyCodeState = remember { mutableStateOf("import sys, os\nprint(sys.platform, os.listdir())") }
    var mpyCode by mpyCodeState
    val rawCommandState = remember { mutableStateOf("") }
    var rawCommand by rawCommandState
    // Result of the most recent action, shared by every button, so when two calls overlap
    // whichever finishes last is what stays on screen. An empty string hides the Output section.
    val quickOutputState = remember { mutableStateOf("") }
    var quickOutput by quickOutputState

    // Shared by the baud chips and the mode chips so both groups look alike when selected.
    val chipColors = FilterChipDefaults.filterChipColors(
        containerColor = MethingsColors.surfaceAlt,
        labelColor = MethingsColors.textSecondary,
        selectedContainerColor = MethingsColors.cyanDim,
        selectedLabelColor = MethingsColors.cyan,
    )
    // Both the MicroPython editor and the raw command field use these colors.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedContainerColor = MethingsColors.terminalBg,
        unfocusedContainerColor = MethingsColors.terminalBg,
        cursorColor = MethingsColors.cyan,
        focusedBorderColor = MethingsColors.cyan,
        unfocusedBorderColor = MethingsColors.borderStrong,
    )

    // The whole screen scrolls as one column with 14 dp between the two panels, so long output and
    // the log lengthen the page.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Hero + devices
        PanelCard {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column {
                    SectionLabel("USB-OTG Hardware")
                    Spacer(Modifier.height(4.dp))
                    // When connected, the title is the device name from serialState, falling back
                    // to "USB Serial Device" if that is null; when offline it shows a fixed hint
                    // naming board families.
                    Text(
                        if (serialState.connected) serialState.deviceName ?: "USB Serial Device"
                        else "M5Stack / ESP32 / Arduino",
                        color = MethingsColors.textPrimary,
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Shows the live baud rate from serialState, e.g. "115200 BPS", not the
                    // selected chip, so the two can differ after a chip is changed while
                    // connected.
                    StatusPill(
                        if (serialState.connected) "${serialState.baudRate} BPS" else "OFFLINE",
                        accent = if (serialState.connected) MethingsColors.emerald else MethingsColors.textMuted,
                        background = if (serialState.connected) MethingsColors.emeraldDim else MethingsColors.surfaceAlt,
                        content = if (serialState.connected) MethingsColors.emerald else MethingsColors.textSecondary,
                    )
                    // Refresh asks usbSerial to rescan; the list below changes only when the
                    // devices flow emits.
                    IconButton(onClick = { app.usbSerial.refreshDevices() }) {
                        Icon(Icons.Outlined.Refresh, null, tint = MethingsColors.textSecondary, modifier = Modifier.size(16.dp))
                    }
                }
            }

            // An empty device list shows a hint box instead of rows.
            if (usbDevices.isEmpty()) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = MethingsColors.terminalBg,
                    border = androidx.compose.foundation.BorderStroke(1.dp, MethingsColors.border),
                ) {
                    Text(
                        "No USB devices attached.\nConnect a device via an OTG hub or cable.",
                        color = MethingsColors.textMuted,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(12.dp),
                        fontFamily = FontFamily.Monospace,
                    )
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One row per device, in the order the devices flow provides them.
                    usbDevices.forEach { dev ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(MethingsColors.terminalBg)
                                .border(1.dp, MethingsColors.border, RoundedCornerShape(10.dp))
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // weight(1f) lets the name column take the remaining width so the
                            // permission pill stays pinned at the right edge.
                            Column(modifier = Modifier.weight(1f)) {
                                // Falls back to deviceName when productName is null.
                                Text(
                                    dev.productName ?: dev.deviceName,
                                    color = MethingsColors.textPrimary,
                                    style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium),
                                )
                                // IDs are printed with toString(16), lowercase and without zero
                                // padding, so a vendorId of 10 shows as "VID:0xa". A null
                                // driverName is shown as "unsupported".
                                Text(
                                    "VID:0x${dev.vendorId.toString(16)}  PID:0x${dev.productId.toString(16)}  ${dev.driverName ?: "unsupported"}",
                                    color = MethingsColors.textMuted,
                                    fontSize = 10.sp,
                                    fontFamily = FontFamily.Monospace,
                                )
                            }
                            // Green PERM OK or amber NEED PERM, taken from hasPermission; nothing
                            // on this screen requests permission.
                            StatusPill(
                                if (dev.hasPermission) "PERM OK" else "NEED PERM",
                                accent = if (dev.hasPermission) MethingsColors.emerald else MethingsColors.amber,
                                background = if (dev.hasPermission) MethingsColors.emeraldDim else MethingsColors.amberDim,
                                content = if (dev.hasPermission) MethingsColors.emerald else MethingsColors.amber,
                            )
                        }
                    }
                }
            }

            // Baud selector
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Three fixed rates; tapping one only updates baudRate.
                listOf(9600, 115200, 921600).forEach { rate ->
                    FilterChip(
                        selected = baudRate == rate,
                        onClick = { baudRate = rate },
                        label = {
                            Text(
                                "$rate",
                                fontSize = 12.sp,
                                fontFamily = FontFamily.Monospace,
                            )
                        },
                        colors = chipColors,
                    )
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // While connected the row shows disconnect, monitor and hard stop; otherwise it
                // shows only AUTO CONNECT.
                if (serialState.connected) {
                    // close() runs directly in the click handler rather than on Dispatchers.IO,
                    // and it does not clear quickOutput, so the last result stays visible.
                    OutlinedButton(
                        onClick = { app.usbSerial.close() },
                        shape = RoundedCornerShape(12.dp),
                        border = androidx.compose.foundation.BorderStroke(1.dp, MethingsColors.coral.copy(alpha = 0.5f)),
                    ) {
                        Icon(Icons.Outlined.Close, null, modifier = Modifier.size(14.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("DISCONNECT")
                    }
                    // Reads what the device sent during one second and shows it.
                    OutlinedButton(
                        onClick = { scope.launch(Dispatchers.IO) { readUsbResponse(app, quickOutputState) } },
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        Icon(Icons.Outlined.Visibility, null, modifier = Modifier.size(14.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("MONITOR")
                    }
                    // HARD STOP pulses the ESP32 reset line; its result replaces quickOutput like
                    // every other action.
                    OutlinedButton(
                        onClick = { scope.launch(Dispatchers.IO) { resetEsp32Normal(app, quickOutputState) } },
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        Icon(Icons.Outlined.Stop, null, modifier = Modifier.size(14.dp), tint = MethingsColors.coral)
                        Spacer(Modifier.width(6.dp))
                        Text("HARD STOP", color = MethingsColors.coral)
                    }
                } else {
                    Button(
                        onClick = {
                            scope.launch(Dispatchers.IO) {
                                // A fresh device list is fetched at click time, so a device
                                // attached since the last flow emission can still be chosen.
                                val devs = app.usbSerial.listDevices()
                                // With no devices, this message is written and no open is
                                // attempted.
                                if (devs.isEmpty()) {
                                    quickOutput = "No USB devices attached"
                                } else {
                                    // Opens the first device with a driver at the selected rate.
                                    // For example, with two devices attached and the 921600 chip
                                    // selected, it opens that device at 921600. The outcome line
                                    // becomes the output, while the connected flag comes only from
                                    // the state flow.
                                    openUsbSerial(app, baudRateState, quickOutputState)
                                }
                            }
                        },
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = MethingsColors.cyan, contentColor = Color(0xFF04131D)),
                    ) {
                        Icon(Icons.Outlined.Power, null, modifier = Modifier.size(14.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("AUTO CONNECT", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        // Workbench
        PanelCard {
            SectionLabel("Interactive Workbench")

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = useMicroPythonMode,
                    onClick = { useMicroPythonMode = true },
                    label = { Text("MicroPython") },
                    colors = chipColors,
                )
                FilterChip(
                    selected = !useMicroPythonMode,
                    onClick = { useMicroPythonMode = false },
                    label = { Text("Raw Serial") },
                    colors = chipColors,
                )
            }

            // Mode picks which input panel is shown; the Output and Live Serial Log sections below
            // are shared by both modes.
            if (useMicroPythonMode) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // HARDWARE and LS / only replace the editor text and run nothing, so the user
                    // still presses EXECUTE CODE. They are disabled while offline, like the
                    // buttons that talk to the device.
                    OutlinedButton(
                        onClick = { mpyCode = "import sys, gc\nprint(sys.implementation)\nprint('free:', gc.mem_free())" },
                        shape = RoundedCornerShape(10.dp),
                        enabled = serialState.connected,
                    ) {
                        Icon(Icons.Outlined.Architecture, null, modifier = Modifier.size(12.dp))
                        Spacer(Modifier.width(4.dp))
                        Text("HARDWARE", fontSize = 10.sp)
                    }
                    OutlinedButton(
                        onClick = { mpyCode = "import os\nprint(os.listdir())" },
                        shape = RoundedCornerShape(10.dp),
                        enabled = serialState.connected,
                    ) {
                        Icon(Icons.Outlined.Folder, null, modifier = Modifier.size(12.dp))
                        Spacer(Modifier.width(4.dp))
                        Text("LS /", fontSize = 10.sp)
                    }
                    // HELLO runs its own fixed snippet directly and leaves the editor untouched.
                    OutlinedButton(
                        onClick = { scope.launch(Dispatchers.IO) { runMicroPythonCode(app, quickOutputState, mutableStateOf("print('Hello from MicroPython!')")) } },
                        shape = RoundedCornerShape(10.dp),
                        enabled = serialState.connected,
                    ) {
                        Icon(Icons.Outlined.Chat, null, modifier = Modifier.size(12.dp))
                        Spacer(Modifier.width(4.dp))
                        Text("HELLO", fontSize = 10.sp)
                    }
                }

                // The editor grows from three to seven visible lines before scrolling inside the
                // field.
                OutlinedTextField(
                    value = mpyCode,
                    onValueChange = { mpyCode = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.bodySmall.copy(
                        fontFamily = FontFamily.Monospace,
                        color = MethingsColors.textPrimary,
                    ),
                    label = { Text("MicroPython Code", fontSize = 11.sp) },
                    minLines = 3,
                    maxLines = 7,
                    shape = RoundedCornerShape(12.dp),
                    colors = fieldColors,
                )

                // The coroutine reads mpyCode when it runs, so the text executed is whatever the
                // editor holds at that moment.
                Button(
                    onClick = {
                        scope.launch(Dispatchers.IO) {
                            runMicroPythonCode(app, quickOutputState, mpyCodeState)
                        }
                    },
                    enabled = serialState.connected,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MethingsColors.emerald, contentColor = Color(0xFF041A13)),
                ) {
                    Icon(Icons.Outlined.PlayArrow, null, modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("EXECUTE CODE", fontWeight = FontWeight.Bold)
                }
            } else {
                // singleLine keeps Enter from inserting a newline into the command.
                OutlinedTextField(
                    value = rawCommand,
                    onValueChange = { rawCommand = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.bodySmall.copy(
                        fontFamily = FontFamily.Monospace,
                        color = MethingsColors.textPrimary,
                    ),
                    label = { Text("Raw Serial Command (\\r\\n auto-appended)", fontSize = 11.sp) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = fieldColors,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = {
                            scope.launch(Dispatchers.IO) {
                                // Sends rawCommand as typed. The field is not cleared afterward,
                                // so pressing SEND again repeats the same command.
                                sendRawCommand(app, rawCommandState, quickOutputState)
                            }
                        },
                        enabled = serialState.connected,
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        Icon(Icons.Outlined.Send, null, modifier = Modifier.size(14.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("SEND")
                    }
                    // Reads for one second and shows the returned text, which is separate from the
                    // live log below.
                    OutlinedButton(
                        onClick = { scope.launch(Dispatchers.IO) { readUsbResponse(app, quickOutputState) } },
                        enabled = serialState.connected,
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        Icon(Icons.Outlined.Download, null, modifier = Modifier.size(14.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("READ")
                    }
                }
            }

            // Output appears only after an action has returned non-empty text.
            if (quickOutput.isNotEmpty()) {
                SectionLabel("Output")
                TerminalBox(quickOutput)
            }

            if (serialState.recentLog.isNotEmpty()) {
                SectionLabel("Live Serial Log")
                // Only the last 1500 characters of the log are shown. With a 4000-character log,
                // characters 2500 through 3999 appear, so the box stays bounded as the log grows.
                TerminalBox(serialState.recentLog.takeLast(1500))
            }
        }
    }
}
