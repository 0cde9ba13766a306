/*
 * Checks Markdown.parse on one sample with # and ## headings, a paragraph over two lines, bold
 * spans, - and * bullets, a --- divider and a closing paragraph.
 */
package de.quarinix.briefing

import org.junit.Assert.assertEquals
import org.junit.Test

class MarkdownTest {
    @Test
    fun blocksAndBoldSpans() {
        // The line break inside the paragraph turns into a space, so "**warm**,\nbis" parses to
        // bold "warm" and then ", bis 24 Grad.".
        val md = "# Guten Morgen\n## Wetter\nSonnig und **warm**,\nbis 24 Grad.\n\n- **Termin** um 9\n* Einkauf\n---\nEnde"
        assertEquals(
            listOf(
                MdBlock.Heading(1, listOf(MdSpan("Guten Morgen"))),
                MdBlock.Heading(2, listOf(MdSpan("Wetter"))),
                MdBlock.Paragraph(listOf(MdSpan("Sonnig und "), MdSpan("warm", true), MdSpan(", bis 24 Grad."))),
                MdBlock.Bullet(listOf(MdSpan("Termin", true), MdSpan(" um 9"))),
                MdBlock.Bullet(listOf(MdSpan("Einkauf"))),
                MdBlock.Divider,
                MdBlock.Paragraph(listOf(MdSpan("Ende"))),
            ),
            Markdown.parse(md),
        )
    }
}
