/*
 * Turns the raw text of one scholarly page into typed, selectable sections (title, abstract, body,
 * acknowledgements, references) and counts the blocks it leaves out. Text is split into blank-line
 * paragraphs, or at academic headings when there is only one paragraph, and metadata lines are
 * stripped from each block before it is classified. section walks the blocks in order with a small
 * state machine: headings switch the current kind, the first plausible block before the body
 * becomes the title, and furniture, captions and front matter are counted as omitted. Kept text is
 * joined into lines and cut into chunks of about 850 characters, and chunks too thin to read are
 * dropped. sectionOcrWithFallback applies a looser filter only when section returns no sections.
 */
package com.solredor.app.reader

object ScholarlyPageSectioner {
    /**
     * runningPageFurniture is matched against normalizeFurniture of each block, so its entries
     * must already be in that normalized form to have any effect.
     */
    fun section(
        rawText: String,
        runningPageFurniture: Set<String> = emptySet()
    ): ScholarlyPageSections {
        val blocks = splitBlocks(rawText)
            .map { stripMetadataLines(it) }
            .filter { it.isNotBlank() }
        // Blocks that became blank after stripping are not counted, so a page of pure metadata
        // reports zero omitted blocks.
        if (blocks.isEmpty()) return ScholarlyPageSections(emptyList(), 0)

        val sections = mutableListOf<ScholarlyPageSection>()
        var omitted = 0
        // Text goes to currentKind until a heading changes it. titleAssigned allows at most one
        // title. bodyStarted stops title detection and front-matter omission once real content has
        // been kept.
        var currentKind = ScholarlySectionKind.BODY
        var titleAssigned = false
        var bodyStarted = false
        // One running id counter shared by every section kind on the page.
        var nextId = 0

        // Strips and chunks the value, then gives each selectable chunk an id such as
        // "abstract-3", numbered from the shared counter.
        fun add(kind: ScholarlySectionKind, value: String) {
            chunk(stripMetadataLines(value)).forEach { candidate ->
                if (!isSelectableText(kind, candidate)) return@forEach
                sections += ScholarlyPageSection("${kind.name.lowercase()}-${nextId++}", kind, candidate)
            }
        }

        blocks.forEachIndexed { index, rawBlock ->
            val block = rawBlock.trim()
            if (block.isBlank()) {
                omitted += 1
                return@forEachIndexed
            }
            // index counts only the blocks that survived stripping, so the first and last
            // positions refer to that filtered list.
            if (isPageFurniture(block, index, blocks.lastIndex, runningPageFurniture)) {
                omitted += 1
                return@forEachIndexed
            }

            val heading = headingKind(block)
            if (heading != null) {
                // Abstract, acknowledgements and references headings mark the body as started.
                // Body headings such as "Introduction" leave the flag unchanged, so a title can
                // still be picked after them.
                bodyStarted = bodyStarted || heading != ScholarlySectionKind.BODY
                currentKind = heading
                val remainder = headingRemainder(block)
                // A bare heading line has an empty remainder and adds nothing; it only switches
                // the kind.
                if (remainder.isNotBlank()) add(heading, remainder)
                return@forEachIndexed
            }

            // Captions are tested after headings, so a caption is never taken as a heading.
            if (isFigureOrTableCaption(block)) {
                omitted += 1
                return@forEachIndexed
            }

            if (!titleAssigned && !bodyStarted && isPlausibleTitle(block)) {
                add(ScholarlySectionKind.TITLE, block)
                titleAssigned = true
            } else if (
                !bodyStarted &&
                (looksLikeFrontMatter(block) || isLikelyAuthorByline(block)) ||
                currentKind == ScholarlySectionKind.BODY && isFrontMatterLabel(block)
            ) {
                // Because && binds tighter than ||, this branch drops bylines and front matter
                // only before the body starts. Front-matter labels such as "Keywords" are dropped
                // at any point while the kind is body.
                omitted += 1
            } else {
                // Setting bodyStarted here ends title detection for the rest of the page.
                add(currentKind, block)
                bodyStarted = true
            }
        }

        return ScholarlyPageSections(sections, omitted)
    }

    fun sectionOcrWithFallback(rawText: String): ScholarlyPageSections {
        val structured = section(rawText)
        if (structured.sections.isNotEmpty()) return structured

        val blocks = splitBlocks(rawText)
            .map { stripMetadataLines(it) }
            .filter { it.isNotBlank() }
        // Front-matter-looking blocks are kept here when they are long prose, since OCR text can
        // mention an institution inside a normal paragraph.
        val readable = blocks.filterIndexed { index, block ->
            val line = block.trim()
            line.isNotBlank() &&
                !isPageFurniture(line, index, blocks.lastIndex, emptySet()) &&
                !isFigureOrTableCaption(line) &&
                !isFrontMatterLabel(line) &&
                (!looksLikeFrontMatter(line) || isSubstantialOcrProse(line)) &&
                hasReadableOcrText(line)
        }

        val sections = mutableListOf<ScholarlyPageSection>()
        readable.forEachIndexed { index, block ->
            val kind = if (index == 0 && isPlausibleTitle(block)) {
                ScholarlySectionKind.TITLE
            } else {
                ScholarlySectionKind.BODY
            }
            chunk(block)
                .filter { isSelectableText(kind, it) }
                .forEachIndexed { chunkIndex, chunk ->
                    sections += ScholarlyPageSection(
                        id = "ocr-${kind.name.lowercase()}-$index-$chunkIndex",
                        kind = kind,
                        text = chunk
                    )
                }
        }

        // The count covers only blocks that were non-blank after metadata stripping and failed the
        // readable filter.
        return ScholarlyPageSections(
            sections = sections,
            excludedBlockCount = blocks.size - readable.size
        )
    }

    /**
     * Hyphen joining needs a lowercase letter after the break, so "struc-\nture" becomes
     * "structure" but "Covid-\n19" is left as it is.
     */
    private fun splitBlocks(raw: String): List<String> {
        // Drops soft hyphens and rejoins words hyphenated across line breaks.
        val text = raw.replace("\u00AD", "")
            .replace(Regex("(?<=[A-Za-z])-\\s*\\n\\s*(?=[a-z])"), "")
            .replace("\r\n", "\n")
            .replace('\r', '\n')
            .replace(Regex("[\\t ]{2,}"), " ")

        val blocks = mutableListOf<String>()
        val current = StringBuilder()
        // Runs of non-blank lines form one block, joined by "\n". Any blank line closes the block.
        text.lineSequence().forEach { line ->
            val clean = line.trim()
            if (clean.isBlank()) {
                if (current.isNotBlank()) {
                    blocks += current.toString().trim()
                    current.clear()
                }
            } else {
                if (current.isNotBlank()) current.append('\n')
                current.append(clean)
            }
        }
        if (current.isNotBlank()) blocks += current.toString().trim()
        // Text without blank lines comes back as one block, so it is split at headings instead.
        // Empty input leads to "" and then an empty list.
        return if (blocks.size > 1) blocks else splitOnAcademicHeadings(blocks.singleOrNull().orEmpty())
    }

    private fun splitOnAcademicHeadings(value: String): List<String> {
        if (value.isBlank()) return emptyList()
        // A heading only counts at the start of a line, optionally numbered as in "2.1 Methods".
        // Multiline and case-insensitive flags make this work across the whole text.
        val headingPattern = Regex(
            "(?im)^(?:\\d+(?:\\.\\d+)*\\.?\\s+)?(?:abstract|introduction|materials? and methods?|methods?|results?(?: and discussion)?|discussion|conclusions?|acknowledg(?:e)?ments?|references|bibliography)\\b"
        )
        val matches = headingPattern.findAll(value).toList()
        if (matches.isEmpty()) return listOf(value)

        val blocks = mutableListOf<String>()
        // Text before the first heading, usually the title and authors, becomes its own block.
        if (matches.first().range.first > 0) blocks += value.substring(0, matches.first().range.first).trim()
        matches.forEachIndexed { index, match ->
            val end = matches.getOrNull(index + 1)?.range?.first ?: value.length
            blocks += value.substring(match.range.first, end).trim()
        }
        return blocks.filter { it.isNotBlank() }
    }

    private fun headingKind(value: String): ScholarlySectionKind? {
        // Only the first line is classified. A leading number and trailing colons, dots and spaces
        // are removed, so "2. Methods:" becomes "methods", which maps to BODY.
        val first = value.lineSequence().firstOrNull().orEmpty().lowercase()
        val clean = first
            .replace(Regex("^\\d+(?:\\.\\d+)*\\.?\\s*"), "")
            .replace(Regex("[:.\\s]+$"), "")
        return when {
            // The startsWith check lets "Abstract: We study ..." count as a heading with inline
            // text. The other kinds need the whole first line to match.
            clean == "abstract" || clean.startsWith("abstract:") -> ScholarlySectionKind.ABSTRACT
            clean.matches(Regex("acknowledg(e)?ments?")) -> ScholarlySectionKind.ACKNOWLEDGEMENTS
            clean.matches(Regex("references?|bibliography|literature cited")) -> ScholarlySectionKind.REFERENCES
            clean.matches(Regex("introduction|materials? and methods?|methods?|results?(?: and discussion)?|discussion|conclusions?")) -> ScholarlySectionKind.BODY
            else -> null
        }
    }

    private fun headingRemainder(value: String): String {
        // A heading block keeps the text after the first colon on its first line, followed by
        // everything on the lines below it.
        val afterColon = value.substringBefore('\n').substringAfter(':', "").trim()
        // For example, "Abstract: We study X\nMore" gives "We study X\nMore".
        return "$afterColon\n${value.substringAfter('\n', "")}".trim()
    }

    private fun isPlausibleTitle(value: String): Boolean {
        val clean = value.replace(Regex("\\s+"), " ").trim()
        // Titles have 12 to 360 characters after whitespace collapse, no final period and fewer
        // than four commas or semicolons, which rules out most sentences and author lists.
        return clean.length in 12..360 &&
            !looksLikeFrontMatter(clean) &&
            !isFigureOrTableCaption(clean) &&
            !clean.endsWith(".") &&
            clean.count { it == ',' || it == ';' } < 4
    }

    private fun isPageFurniture(
        value: String,
        index: Int,
        lastIndex: Int,
        repeated: Set<String>
    ): Boolean {
        val line = value.replace(Regex("\\s+"), " ").trim()
        if (normalizeFurniture(line) in repeated) return true
        // Matches bare page numbers such as "12", "Page 3" and "3 of 12" or "3/12".
        if (line.matches(Regex("(?i)^(?:page\\s*)?\\d+(?:\\s*(?:of|/)\\s*\\d+)?$"))) return true
        if (line.contains(Regex("(?i)^(?:doi\\s*[:.]|https?://|www\\.)"))) return true
        if (line.contains(Regex("(?i)(copyright|all rights reserved|©\\s*\\d{4}|received:|accepted:|published online:)"))) return true
        // Journal headers and footers only appear as the first or last block.
        return (index == 0 || index == lastIndex) &&
            line.length < 180 &&
            line.contains(Regex("(?i)(journal|proceedings|vol(?:ume)?\\.?\\s*\\d|issue\\s*\\d|issn)"))
    }

    private fun isFigureOrTableCaption(value: String): Boolean {
        val line = value.replace('\n', ' ').trim()
        // DOTALL plus newline replacement lets a multi-line caption match as a whole. The number
        // must follow the keyword after optional whitespace.
        return line.matches(
            Regex(
                "(?is)^(?:fig(?:ure)?|table|scheme|chart|algorithm)\\s*\\d+[.:\\s].*"
            )
        )
    }

    private fun looksLikeFrontMatter(value: String): Boolean {
        val line = value.replace(Regex("\\s+"), " ").trim()
        val lower = line.lowercase()
        // These are substring tests, so a keyword anywhere in the block, even inside a word, marks
        // it as front matter.
        if (lower.contains(
                Regex(
                    "(university|department|institute|school of|faculty of|" +
                        "correspondence|e-?mail|orcid|author information|affiliation)"
                )
            )
        ) return true
        if ('@' in line || line.contains(Regex("(?i)\\bdoi\\s*[:.]"))) return true
        if (isLikelyAuthorByline(line)) return true

        // Short comma-separated lists of capitalised words without sentence punctuation.
        val words = line.split(Regex("\\s+")).filter { it.isNotBlank() }
        // For example, "Smith J, Lee K, Wong P" has 6 words, 2 commas, no sentence punctuation and
        // capitalised words, so it counts as front matter.
        return words.size in 2..24 &&
            line.count { it == ',' } >= 2 &&
            line.none { it == '.' || it == '!' || it == '?' } &&
            words.count { it.firstOrNull()?.isUpperCase() == true } >= 2
    }

    private fun isFrontMatterLabel(value: String): Boolean {
        val line = value.trim().lowercase()
        // The pattern works as a prefix test. Because "." does not cross newlines here, only a
        // single-line value can match.
        return line.matches(
            Regex(
                "(?:keywords?|index terms?|classification|author contributions?|" +
                    "conflict of interest|funding|correspondence).*"
            )
        )
    }

    /**
     * Works line by line. Non-breaking spaces and bullet separators become spaces, metadata-only
     * lines are dropped, and inline addresses and their "Email:" labels are removed from the lines
     * that remain.
     */
    private fun stripMetadataLines(value: String): String =
        value.lineSequence()
            .map { line ->
                line.replace("\u00A0", " ")
                    .replace(Regex("\\s*[•·]\\s*"), " ")
                    .trim()
            }
            .mapNotNull { line ->
                when {
                    line.isBlank() -> null
                    isMetadataOnlyLine(line) -> null
                    else -> {
                        val withoutEmail = EMAIL_ADDRESS.replace(line, "")
                        val withoutLabel = withoutEmail
                            .replace(
                                Regex("(?i)\\b(?:e-?mail|email)\\s*[:：]?\\s*"),
                                ""
                            )
                        // Trimming separator punctuation cleans up what is left after removing an
                        // address, and a line that becomes empty is dropped.
                        withoutLabel
                            .replace(Regex("\\s{2,}"), " ")
                            .trim(' ', ',', ';', ':', '：')
                            .takeIf { it.isNotBlank() }
                    }
                }
            }
            .joinToString("\n")

    private fun isMetadataOnlyLine(value: String): Boolean {
        val line = value.replace(Regex("\\s+"), " ").trim()
        val lower = line.lowercase()
        val hasEmail = EMAIL_ADDRESS.containsMatchIn(line)
        // The address test applies only together with a contact word, because && binds tighter
        // than ||. Affiliation, byline and label lines are dropped whole.
        return lower.startsWith("correspondence") ||
            lower.startsWith("corresponding author") ||
            lower.startsWith("e-mail") ||
            lower.startsWith("email") ||
            lower.startsWith("orcid") ||
            hasEmail && lower.contains(Regex("(?:correspond|e-?mail|email|contact)")) ||
            isAffiliationLine(line) ||
            isLikelyAuthorByline(line) ||
            isFrontMatterLabel(line)
    }

    private fun isLikelyAuthorByline(value: String): Boolean {
        val line = value.replace(Regex("\\s+"), " ").trim()
        if (line.length !in 8..300) return false
        if (line.contains(Regex("(?i)\\b(?:abstract|introduction|results?|discussion|references?)\\b"))) return false

        // Markers such as digits, *, † and ‡ are removed before splitting on commas. For example,
        // "Aaa Bbb1, Ccc Ddd2*" gives two two-token names, and the markers satisfy the byline
        // pattern.
        val withoutMarkers = line.replace(Regex("[0-9*†‡]+"), "")
        val names = withoutMarkers
            .split(',')
            .map { it.trim().removePrefix("and ").trim() }
            .filter { it.isNotBlank() }
        // Two comma-separated names alone are not enough. The line also needs a third name, an
        // initial such as "J." or affiliation markers.
        val hasByLinePattern = names.size >= 3 ||
            line.contains(Regex("\\b[A-Z]\\.")) ||
            line.contains(Regex("[0-9*†‡]"))
        return hasByLinePattern && names.size >= 2 && names.all { name ->
            looksLikePersonName(name)
        }
    }

    private fun looksLikePersonName(value: String): Boolean {
        // Characters other than letters, dots, apostrophes and hyphens become spaces. A name needs
        // 2 to 5 tokens, each capitalised and without digits.
        val tokens = value.replace(Regex("[^\\p{L}.''-]+"), " ")
            .split(Regex("\\s+"))
            .filter { it.isNotBlank() }
        return tokens.size in 2..5 && tokens.all { token ->
            token.firstOrNull()?.isUpperCase() == true && token.none { it.isDigit() }
        }
    }

    private fun isAffiliationLine(value: String): Boolean {
        val line = value.replace(Regex("\\s+"), " ").trim()
        if (line.length !in 4..260) return false
        // Lines ending in sentence punctuation, Latin or full-width, are treated as prose, never
        // as affiliations.
        if (line.endsWith(".") || line.endsWith("!") || line.endsWith("?") ||
            line.endsWith("。") || line.endsWith("！") || line.endsWith("？")
        ) return false

        val lower = line.lowercase()
        if (lower.matches(
                Regex(
                    "(?:[0-9*†‡]+\\s*)?(?:department|school|faculty|college|" +
                        "institute|center|centre|laboratory|lab|university|" +
                        "hospital|division|academy|research group)\\b.*"
                )
            )
        ) return true
        return line.matches(
            Regex(
                "(?:[0-9*†‡]+\\s*)?.*(?:大学|学院|研究院|研究所|医院|实验室|通讯作者).*"
            )
        )
    }

    private fun hasReadableOcrText(value: String): Boolean {
        val useful = value.count { it.isLetterOrDigit() }
        // Requires at least 8 letters or digits in at least 12 characters, which filters out OCR
        // noise made of symbols.
        return useful >= 8 && value.length >= 12
    }

    private fun isSelectableText(kind: ScholarlySectionKind, value: String): Boolean {
        val clean = value.replace(Regex("\\s+"), " ").trim()
        val letters = clean.count { it.isLetterOrDigit() }
        // Titles need only 6 letters or digits. Other kinds need 24, plus one sign of real
        // language.
        if (kind == ScholarlySectionKind.TITLE) return letters >= 6
        if (letters < 24) return false

        val latinWords = Regex("[A-Za-z]+").findAll(clean).count()
        val cjkCharacters = clean.count { it.code in 0x4E00..0x9FFF }
        // For example, "See Table 2 for the full data set" has 26 letters or digits and 7 Latin
        // words, so it is kept.
        return cjkCharacters >= 12 || latinWords >= 5 || letters >= 40
    }

    private fun isSubstantialOcrProse(value: String): Boolean {
        val letters = value.count { it.isLetterOrDigit() }
        // Requires at least 120 characters with at least 80 letters or digits.
        return value.length >= 120 && letters >= 80
    }

    private fun chunk(value: String, limit: Int = 850): List<String> {
        // A line break directly after . ! ? ; or : is kept, while any other break becomes a space,
        // which rejoins wrapped lines.
        val text = value.replace(Regex("(?<![.!?;:])\\s*\\n\\s*"), " ").trim()
        if (text.length <= limit) return listOf(text)

        val result = mutableListOf<String>()
        var remaining = text
        while (remaining.length > limit) {
            // Prefer a sentence end, then a space, in the second half of the window; else cut hard.
            val slice = remaining.take(limit + 1)
            val sentenceBreak = slice.indexOfLast { it in ".?!;。！？" }
            val splitAt = when {
                // Breaks must fall at index 425 or later. With no sentence end there and a space
                // at index 700, the part is the first 701 characters.
                sentenceBreak >= limit / 2 -> sentenceBreak
                else -> slice.lastIndexOf(' ').takeIf { it >= limit / 2 } ?: limit
            }
            // The character at splitAt stays in this part, so a hard cut gives limit + 1
            // characters.
            val part = remaining.take(splitAt + 1).trim()
            result += part
            remaining = remaining.drop(splitAt + 1).trim()
        }
        if (remaining.isNotBlank()) result += remaining
        return result
    }

    /**
     * Lowercases the text, turns digit runs into "#" and collapses other characters to spaces, so
     * "Vol. 12, p. 45" becomes "vol # p #" and repeats on every page whatever the numbers.
     */
    fun normalizeFurniture(value: String): String =
        value.lowercase()
            .replace(Regex("\\d+"), "#")
            .replace(Regex("[^a-z#]+"), " ")
            .trim()

    /**
     * Whitespace is allowed around "@" and the final dot, so addresses that OCR spaced out still
     * match.
     */
    private val EMAIL_ADDRESS = Regex(
        "(?i)\\b[A-Z0-9._%+-]+\\s*@\\s*[A-Z0-9.-]+\\s*\\.\\s*[A-Z]{2,}\\b"
    )
}
