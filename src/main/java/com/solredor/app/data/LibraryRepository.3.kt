package com.solredor.app.data

import android.content.SharedPreferences
import com.solredor.app.reader.ReaderNavigationMode
import com.solredor.app.reader.ReaderPageLayout
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

class LibraryRepository(
    internal val publicationDao: PublicationDao,
    internal val collectionDao: CollectionDao,
    internal val noteTemplateDao: NoteTemplateDao,
    internal val annotationDao: AnnotationDao,
    private val readerPreferences: SharedPreferences
) {
    /**
     * Surrounding whitespace is removed before the query reaches the DAO.
     */
    fun search(query: String): Flow<List<PublicationEntity>> = publicationDao.search(query.trim())

    fun observeAnnotations(publicationId: String): Flow<List<AnnotationEntity>> = annotationDao.observeForPublication(publicationId)

    /**
     * A stored value that names no ReaderNavigationMode makes valueOf throw, and runCatching turns
     * that into HORIZONTAL_PAGING. The elvis only covers a null string.
     */
    fun readerNavigationMode(): ReaderNavigationMode = runCatching {
        ReaderNavigationMode.valueOf(readerPreferences.getString("navigation_mode", ReaderNavigationMode.HORIZONTAL_PAGING.name) ?: ReaderNavigationMode.HORIZONTAL_PAGING.name)
    }.getOrDefault(ReaderNavigationMode.HORIZONTAL_PAGING)

    fun setReaderNavigationMode(mode: ReaderNavigationMode) {
        // apply() writes to disk asynchronously, but later reads from the same SharedPreferences
        // see the new value at once.
        readerPreferences.edit().putString("navigation_mode", mode.name).apply()
    }

    /**
     * An unrecognised stored name falls back to SINGLE_PAGE in the same way as the navigation
     * mode.
     */
    fun readerPageLayout(): ReaderPageLayout = runCatching {
        ReaderPageLayout.valueOf(readerPreferences.getString("page_layout", ReaderPageLayout.SINGLE_PAGE.name) ?: ReaderPageLayout.SINGLE_PAGE.name)
    }.getOrDefault(ReaderPageLayout.SINGLE_PAGE)

    fun setReaderPageLayout(layout: ReaderPageLayout) {
        readerPreferences.edit().putString("page_layout", layout.name).apply()
    }

    suspend fun createCollection(name: String, parentId: String?): CollectionEntity {
        val cleanName = name.trim()
        // The name is trimmed first, so a name of only spaces is rejected too.
        if (cleanName.isEmpty()) throw IllegalArgumentException("Folder name cannot be empty")
        val collection = CollectionEntity(
            id = UUID.randomUUID().toString(),
            parentId = parentId,
            name = cleanName,
            sortOrder = collectionDao.childCount(parentId),
            createdAt = System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis()
        )
        collectionDao.insert(collection)
        return collection
    }

    suspend fun assignCollection(publicationId: String, collectionId: String?) {
        publicationDao.setCollection(publicationId, collectionId, System.currentTimeMillis())
    }

    // Built-in templates are only seeded when no template exists yet.
    suspend fun ensureDefaultNoteTemplates() {
        // Only the first emission is checked. If every template is deleted, both built-ins are
        // seeded again on the next call.
        if (noteTemplateDao.observeAll().first().isNotEmpty()) return
        noteTemplateDao.insertIfMissing(
            NoteTemplateEntity(
                id = "builtin-ai-engineering",
                name = "AI+工程管理专属文献笔记",
                markdown = AI_ENGINEERING_TEMPLATE,
                isBuiltIn = true
            )
        )
        noteTemplateDao.insertIfMissing(
            NoteTemplateEntity(
                id = "builtin-academic-reading",
                name = "通用学术文献深度精读笔记",
                markdown = ACADEMIC_READING_TEMPLATE,
                isBuiltIn = true
            )
        )
    }

    suspend fun saveNoteTemplate(id: String?, name: String, markdown: String) {
        val cleanName = name.trim()
        val cleanMarkdown = markdown.trim()
        // Both fields are checked after trimming, and the trimmed text is what gets stored.
        if (cleanName.isBlank()) throw IllegalArgumentException("模板名称不能为空")
        if (cleanMarkdown.isBlank()) throw IllegalArgumentException("模板内容不能为空")
        val now = System.currentTimeMillis()
        // A null id, or one with no stored template, creates a new template with a fresh UUID. The
        // given id is never reused.
        val existing = id?.let { noteTemplateDao.get(it) }
        if (existing == null) {
            noteTemplateDao.insert(NoteTemplateEntity(
                id = UUID.randomUUID().toString(),
                name = cleanName,
                markdown = cleanMarkdown,
                isBuiltIn = false,
                createdAt = now,
                updatedAt = now
            ))
        } else {
            // copy keeps id, isBuiltIn and createdAt, so editing a built-in template leaves it
            // marked built-in.
            noteTemplateDao.update(existing.copy(name = cleanName, markdown = cleanMarkdown, updatedAt = now))
        }
    }

    suspend fun deleteNoteTemplate(id: String) {
        noteTemplateDao.delete(id)
    }

    private companion object {
        val AI_ENGINEERING_TEMPLATE = "# * 文献笔记：[论文/书籍完整标题]\n\n> [!abstract] 📑 核心四要素 (Executive Summary)\n{{METADATA}}\n\n---\n\n## 🧠 核心架构与模型映射 (Core Architecture & Model Mapping)\n描述该文献构建了什么技术架构、循环系统或反馈回路。如果是AI或分布式系统，请标注是否存在长短期记忆机制或状态流转。\n* {{新架构模块}}：{{解释}}\n\n## 🗣️ 关键引用与术语定义 (Key Quotes)\n* > \"{{摘录原文关键句}}\"\n  [🔗 回到该段原文 [原页 页码]]\n\n## 📑 精读大纲 (Outline)\n浓缩全文逻辑骨架与核心论点（4-6条纲要）\n* {{章节定调}}：{{背景及问题陈述}}\n* {{中段延展}}：{{算法原理/系统设计细节}}\n* {{论证闭环}}：{{测试数据证明/实验极限}}\n\n## 🚀 与跨域理论的碰撞路线 (Synthesis & Interdisciplinary Bridge)\n**[可选灵魂拷问]**：对于跨学科研习者，将本文献中某一核心结构/算法抽象，映射至其他范式（如：知识管理、人力资源、精益工业），探讨迁移可行性。\n* {{理论映射 A → 理论映射 B}}：{{机制移植说明}}\n\n## 💻 实践落地沙盒 (Pragmatic Prototyping Sandbox)\n**[可选环节]**：探讨如何用最简化的系统（如单个向量表反馈、多角色流转、通用计算或极简工作流）重现本文核心闭环。\n\n* **数据底座/输入条件**：{{什么数据或场景}}\n* **输出抽象模型**：{{仿真系统或真实处理形态}}\n* **业务价值验证**：{{触达怎样的 ROI 或是效率提升}}\n\n## 🗃️ 双向链接与联想 (Backlinks & Associations)\n* **核心关联概念**：[[{{关联术语1}}]]、[[{{关联术语2}}]]\n* 💭 **检索暗号与杂想草稿**：\n  * [ ] 难以接受的结论部分：{{怀疑与批判}}\n  * [ ] 脑暴的项目课题名：{{潜在关联项目}}\n"

        val ACADEMIC_READING_TEMPLATE = "# * 文献深度精读笔记：[论文/文献标题]\n\n> [!info] 💡 基础信息与定位\n* **作者/机构**：{{作者及组织}}\n* **核心关键词**：{{3-5个核心关键词}}\n* **理论归属/应用领域**：{{其归属于或旨在解决哪个特定领域}}\n\n## 1. 💡 核心切入点与开篇导语 (Context & Motivation)\n**提炼核心痛点**：这篇文章用什么切入点引入？想解决哪些传统方法做不到的问题？\n> 对于知识谱系读者而言，该研究如何承接上游历史演进，又如何撕开未来一段时间内的新探索面？\n\n## 2. 🧠 核心研究框架与假设 (Core Framework & Hypothesis)\n* **体系构建**：简述全文对问题拆解的底层逻辑。如果全文采用八股文式结构或特殊套路，请剖析其意图。\n* **核心模型/理论**：定义支撑全文的关键学术模型/算法组件（或研究范式）及轮廓结构。\n\n## 3. ⚔️ “为什么是现在？”的关键证据 (The Turning Point Evidence)\n支撑为何此刻适合抛出这项研究，深入挖掘引用的现实突破点（例如：“裂开技术”、前瞻性技术披露及行业微观数据拐点）。\n* {{支撑点}}：{{展现趋势的历史数据或事件细节}}\n\n## 4. 🛠️ 研究路径与论证闭环 (Methodology & Logical Argumentation)\n* **论证逻辑**：以全文最核心的“一条证据线”复盘，梳理从问题提出到推论结论的逻辑拼装证明（案例佐证、变量测试与调优）。\n* **创新节点**：列出作者完成逻辑证伪或领域突破所依赖的范式发明/推论。\n\n## 5. 🚀 启发与跨域迁移 (Bridging Across Domains)\n* **跨域理论挪用**：总结这套框架对其他相关技术或行业问题的可移植价值。\n* **未解之谜与前沿缺口**：全文结论告一段落时，依然未解答的变量有哪些？哪些方向是新的生长区间？\n\n## 🗃️ 终局与双向关联存证 (Backlinks & Associations)\n* ✨ **连结节点**：[[{{相关前沿理论或专利}}]]、[[{{知识库或课题}}]]\n"
    }
}
