/*
 * Draws one stored memory entry as a row: the key on one emerald monospace line and the value on
 * up to two lines, both cut with an ellipsis, next to a small close button. Clicking the button
 * removes the entry from the app's memory store by its key. The row reads only the item it was
 * given and holds no state of its own, so any change to the list has to come from whatever
 * observes the store.
 */
package jp.dordenex.methings.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import jp.dordenex.methings.MethingsApp
import jp.dordenex.methings.agent.MemoryItem
import jp.dordenex.methings.ui.theme.MethingsColors

/**
 * A single memory key/value item row with a button that deletes the item.
 */
private class MemoryItemRow(private val app: MethingsApp, private val item: MemoryItem) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the text column all the width the 28 dp button leaves, so long keys
            // and values are cut off and never push the button out of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = item.key,
                    color = MethingsColors.emerald,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = item.value,
                    color = MethingsColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Deletion passes only the key to the store, and the row makes no other update of its
            // own.
            IconButton(
                onClick = { app.memoryStore.delete(item.key) },
                modifier = Modifier.size(28.dp),
            ) {
                // The content description is the only label screen readers get for this button,
                // which shows no text.
                Icon(
                    Icons.Default.Close,
                    contentDescription = "Delete",
                    tint = MethingsColors.textSecondary,
                    modifier = Modifier.size(14.dp),
                )
            }
        }
    }
}
