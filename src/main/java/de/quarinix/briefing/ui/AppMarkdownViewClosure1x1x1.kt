/*
 * Renders the Markdown block at index i of a lazy list. The block's kind picks its layout:
 * headings, bullets and paragraphs become styled text built from their spans, and dividers become
 * a rule.
 */
package de.quarinix.briefing.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.quarinix.briefing.MdBlock

internal class AppMarkdownViewClosure1x1x1(private val blocks: List<MdBlock>) {
    @Composable
    operator fun invoke(item: LazyItemScope, i: Int) {
        // The index must be a valid position in blocks, or the list lookup throws.
        when (val block = blocks[i]) {
            is MdBlock.Heading -> {
                // Level 1 gets the largest style and level 2 the next one. Any other level, such
                // as 3 or 0, falls back to titleMedium.
                val style = when (block.level) {
                    1 -> MaterialTheme.typography.headlineSmall
                    2 -> MaterialTheme.typography.titleLarge
                    else -> MaterialTheme.typography.titleMedium
                }
                // Extra top padding sets a heading apart from the block above it.
                Text(
                    annotated(block.spans),
                    modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
                    style = style,
                )
            }
            is MdBlock.Bullet -> {
                Row(Modifier.padding(vertical = 2.dp)) {
                    // The bullet glyph and the text sit side by side with an 8 dp gap.
                    Text("\u2022", color = Palette.Peach)
                    Spacer(Modifier.width(8.dp))
                    Text(annotated(block.spans), style = MaterialTheme.typography.bodyMedium)
                }
            }
            is MdBlock.Paragraph -> {
                Text(
                    annotated(block.spans),
                    modifier = Modifier.padding(vertical = 4.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            is MdBlock.Divider -> {
                HorizontalDivider(
                    Modifier.padding(vertical = 12.dp),
                    color = MaterialTheme.colorScheme.outline,
                )
            }
        }
    }
}
