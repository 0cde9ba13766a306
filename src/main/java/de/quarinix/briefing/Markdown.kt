/*
 * Turns briefing Markdown into a flat list of blocks: each trimmed line is a blank, a divider, a
 * heading, a bullet or paragraph text, and runs of plain lines are gathered into one paragraph
 * until the next other line or the end.
 */
package de.quarinix.briefing

/** Ein Textstück; [bold] für `**hervorgehobenen**` Text. */
data class MdSpan(val text: String, val bold: Boolean = false)

/** Blöcke eines Briefing-Markdowns, wie [ui.MarkdownView] sie zeigt. */
sealed class MdBlock {
    data class Heading(val level: Int, val spans: List<MdSpan>) : MdBlock()
    data class Bullet(val spans: List<MdSpan>) : MdBlock()
    data class Paragraph(val spans: List<MdSpan>) : MdBlock()
    object Divider : MdBlock()
}

/** Schlanker Markdown-Leser: Überschriften, Aufzählungen, Absätze, Trennlinien, Fettdruck. */
object Markdown {
    private val HEADING = Regex("^(#{1,6})\\s+(.*)$")
    private val BULLET = Regex("^[-*+•]\\s+(.*)$")
    /**
     * Three or more of the same -, * or _ character, spaces allowed, as in "- - -"; it is tested
     * before BULLET, so "- - -" is a divider, not a bullet.
     */
    private val DIVIDER = Regex("^([-*_])(\\s*\\1){2,}$")

    fun parse(markdown: String): List<MdBlock> {
        val blocks = mutableListOf<MdBlock>()
        val paragraph = mutableListOf<String>()
        fun flush() {
            // Lines are joined with single spaces before splitting at **, so "**a" and "b**" on
            // two lines give one bold span "a b".
            if (paragraph.isNotEmpty()) blocks += MdBlock.Paragraph(spans(paragraph.joinToString(" ")))
            paragraph.clear()
        }
        for (raw in markdown.lines()) {
            val line = raw.trim()
            val heading = HEADING.find(line)
            val bullet = BULLET.find(line)
            when {
                line.isEmpty() -> flush()
                DIVIDER.matches(line) -> { flush(); blocks += MdBlock.Divider }
                // The level is the count of #, so "### Ziele" gives 3; seven # or no space after
                // them leaves the line as paragraph text.
                heading != null -> { flush(); blocks += MdBlock.Heading(heading.groupValues[1].length, spans(heading.groupValues[2])) }
                bullet != null -> { flush(); blocks += MdBlock.Bullet(spans(bullet.groupValues[1])) }
                else -> paragraph += line
            }
        }
        flush()
        return blocks
    }

    /** Zerlegt eine Zeile an `**` in normale und fette Stücke. */
    fun spans(text: String): List<MdSpan> =
        text.split("**").mapIndexedNotNull { i, part -> if (part.isEmpty()) null else MdSpan(part, i % 2 == 1) }
}
