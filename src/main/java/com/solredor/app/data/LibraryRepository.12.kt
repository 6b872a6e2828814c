package com.solredor.app.data

import org.json.JSONObject

class LibraryRepository {

    private data class TemplateSection(
        val heading: String,
        val guidance: String
    )

    private companion object {
        val AI_ENGINEERING_TEMPLATE = """
## 课程主题

- 

## 阅读目的

- 

## 作者尝试解决的问题

- 

## 为什么这个问题重要

- 

## 核心方法

- 

## 主要贡献

- 

## 关键假设

- 

## 实验设置

- 

## 关键结果

- 

## 局限性

- 

## 可复现性清单

- 

## 可迁移的工程原则

- 

## 对我的项目可用的想法

- 

## 建议实现清单

- 

## 需要警惕的点

- 

## 局限性

- 

## 待验证问题

- 

## 引用与链接

- 
""".trimIndent()

        val ACADEMIC_READING_TEMPLATE = """
## 原文信息

- 中文/英文标题：[输入文献标题]
- 作者 / 年份 / 期刊：
- DOI / arXiv / URL：
- 本地 PDF：
- 阅读目的：

## 研究问题 (Research Question)

- 作者试图解决的核心问题：
- 该问题为什么值得研究：

## 核心论点 (Core Argument)

用 3 到 5 句话概括本文主要观点：

- 

## 理论/框架 (Theory / Framework)

- 作者使用的关键概念：
- 作者依赖的核心分析框架：
- 这些概念如何互相关联：

## 方法论 (Methodology)

- 研究设计：
- 数据来源：
- 关键方法：
- 样本范围 / 文本语料 / 实验环境：
- 使用的工具：

## 关键证据 (Key Evidence)

- 作者如何支持自己的核心论点：
- 哪些材料或案例最关键：

## 重要发现 (Major Findings)

- 

## 主要论断 (Claims)

- 

## 局限性 (Limitations)

- 作者承认的不足：
- 方法、数据或范围上的明显限制：

## 可质疑之处 (Critique)

- 证据是否充分：
- 论证是否有跳跃：
- 是否有遗漏变量或反例：

## 与我项目/课程项目的关系

- 

## 值得继续阅读的相关文献

- 

## 金句

- 
""".trimIndent()
    }

    // Unknown annotation types fall back to PAGE_NOTE; a blank note becomes null.
    internal fun JSONObject.toAnnotation(): AnnotationEntity {
        // A missing "id" or "publicationId" makes getString throw, and a missing "createdAt" takes
        // the parse time.
        return AnnotationEntity(
            id = getString("id"),
            publicationId = getString("publicationId"),
            pageIndex = optInt("pageIndex", 0),
            type = runCatching { AnnotationType.valueOf(optString("type", "PAGE_NOTE")) }.getOrDefault(AnnotationType.PAGE_NOTE),
            noteText = optString("noteText").ifBlank { null },
            colorKey = optString("colorKey", "yellow"),
            createdAt = optLong("createdAt", System.currentTimeMillis())
        )
    }

    private fun parseTemplateSections(markdown: String): List<TemplateSection> {
        val sections = mutableListOf<TemplateSection>()
        var currentHeading: String? = null
        val currentLines = mutableListOf<String>()
        markdown.lineSequence().forEach { line ->
            val match = Regex("^##\\s+(.+)$").find(line)
            if (match != null) {
                // Each heading closes the previous section, whose body is its lines joined and
                // trimmed. Duplicate headings stay separate sections, in order.
                currentHeading?.let { heading -> sections += TemplateSection(heading, currentLines.joinToString("\n").trim()) }
                currentHeading = match.groupValues[1]
                currentLines.clear()
            } else if (currentHeading != null) {
                currentLines += line
            }
        }
        currentHeading?.let { sections += TemplateSection(it, currentLines.joinToString("\n").trim()) }
        // Markdown without any level-two heading becomes one section holding the whole trimmed
        // text.
        return sections.ifEmpty { listOf(TemplateSection("笔记", markdown.trim())) }
    }

    private fun renderTemplate(markdown: String, publication: PublicationEntity): String {
        // Only the literal placeholder is replaced, so a template without it comes back unchanged.
        return markdown.replace("[输入文献标题]", publication.title)
    }

    private fun safeFileName(value: String): String {
        // Truncation runs after replacement, so "a/b:c" gives "a_b_c", and the result never
        // exceeds 60 characters.
        return value.replace(Regex("[\\\\/:*?\"<>|]"), "_").take(60).ifBlank { "untitled" }
    }

    private fun String.bibEscape(): String {
        return replace("{", "\\{").replace("}", "\\}")
    }
}
