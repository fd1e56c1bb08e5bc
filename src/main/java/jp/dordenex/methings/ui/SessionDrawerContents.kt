/*
 * Holds fixed composable contents for the session drawer's controls: two row contents that pair a
 * small icon, a 4 dp spacer and a short label, and three icon-only contents for delete and export
 * actions. None of them captures any state, so each lambda is built once when the object loads and
 * can be passed to buttons on every recomposition without being recreated.
 */
package jp.dordenex.methings.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import jp.dordenex.methings.ui.theme.MethingsColors

// Shared composable contents for the session drawer's buttons.
internal object SessionDrawerContents {
  // "New session" button content
  internal val newSessionContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text("\u65b0\u898f\u4f1a\u8a71", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
  }

  // "Import" button content
  internal val importContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.FileUpload, contentDescription = "Import", modifier = Modifier.size(15.dp))
    Spacer(Modifier.width(4.dp))
    Text("\u8aad\u8fbc", fontSize = 12.sp)
  }

  /**
   * Icon-only content for deleting a memory, drawn at 15 dp in the muted tint, one dp smaller than
   * the session delete icon below.
   */
  internal val deleteMemoryIcon: @Composable () -> Unit = {
    Icon(
      Icons.Default.DeleteOutline,
      contentDescription = "Delete memory",
      modifier = Modifier.size(15.dp),
      tint = MethingsColors.TextMuted
    )
  }

  /**
   * Export icon at 16 dp, tinted with the secondary text color instead of the muted color used by
   * both delete icons.
   */
  internal val exportJsonIcon: @Composable () -> Unit = {
    Icon(
      Icons.Default.FileDownload,
      contentDescription = "Export JSON",
      modifier = Modifier.size(16.dp),
      tint = MethingsColors.TextSecondary
    )
  }

  /**
   * Uses the same image and tint as the memory delete icon but at 16 dp, and its own content
   * description lets accessibility services tell the two delete actions apart.
   */
  internal val deleteSessionIcon: @Composable () -> Unit = {
    Icon(
      Icons.Default.DeleteOutline,
      contentDescription = "Delete session",
      modifier = Modifier.size(16.dp),
      tint = MethingsColors.TextMuted
    )
  }
}
