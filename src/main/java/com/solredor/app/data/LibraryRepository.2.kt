package com.solredor.app.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.Flow

class LibraryRepository(
    private val context: Context,
    private val db: AppDatabase
) {
    /**
     * Every DAO comes from the same db at construction, so all queries go through one database
     * instance.
     */
    private val publicationDao: PublicationDao = db.publications()
    private val collectionDao: CollectionDao = db.collections()
    private val noteTemplateDao: NoteTemplateDao = db.noteTemplates()
    private val publicationNoteDao: PublicationNoteDao = db.publicationNotes()
    private val publicationNoteFieldDao: PublicationNoteFieldDao = db.publicationNoteFields()
    private val annotationDao: AnnotationDao = db.annotations()
    private val progressDao: ReadingProgressDao = db.readingProgress()
    /**
     * Opened once at construction with MODE_PRIVATE, so the reader_settings file is readable only
     * by this app.
     */
    private val readerPreferences: SharedPreferences = context.getSharedPreferences(PREFS_READER, Context.MODE_PRIVATE)

    /**
     * Each observe call returns the DAO's Flow unchanged. This class adds no caching, mapping or
     * filtering on top.
     */
    fun observeLibrary(): Flow<List<PublicationEntity>> = publicationDao.observeAll()

    fun observeCollections(): Flow<List<CollectionEntity>> = collectionDao.observeAll()

    fun observeNoteTemplates(): Flow<List<NoteTemplateEntity>> = noteTemplateDao.observeAll()

    /**
     * Emits only the notes whose publication matches publicationId.
     */
    fun observePublicationNotes(publicationId: String): Flow<List<PublicationNoteEntity>> =
        publicationNoteDao.observeForPublication(publicationId)

    fun observePublicationNoteFields(noteId: String): Flow<List<PublicationNoteFieldEntity>> =
        publicationNoteFieldDao.observeForNote(noteId)

    /**
     * A private companion makes these keys, ids and templates visible only inside
     * LibraryRepository.
     */
    private companion object {
        private const val PREFS_READER = "reader_settings"
        // Marked deprecated with no replacement named. Because the companion is private, only this
        // class can reference the id.
        @Deprecated("")
        const val BUILTIN_AI_ENGINEERING_ID = "builtin-ai-engineering"
        @Deprecated("")
        const val BUILTIN_ACADEMIC_READING_ID = "builtin-academic-reading"

        // Raw string passed through trimIndent: the shared leading indent and the blank first and
        // last lines are removed, so each heading starts at column 0, where Markdown treats it as
        // a heading rather than indented code. A line indented less than the rest would shift the
        // whole block. A literal dollar sign here would be read as a string template.
        val AI_ENGINEERING_TEMPLATE = """
            # 📄 [输入文献标题]

            ## 📌 1. 元数据 (Metadata)
            - **作者 & 年份：** 
            - **期刊/来源：** 
            - **标签/关键词：** #AI+工程管理 #具体技术(如机器学习/数字孪生) #具体场景(如进度/质量/风险)
            - **关联我的课题：** ⭐️⭐️⭐️⭐️⭐️ (1-5星打分，对毕设的参考价值)

            ## 🎯 2. 核心总结 (TL;DR)
            - **一句话总结：** 本文使用【填写具体的AI/ML技术】解决了【填写工程管理中的具体环节】中的【填写核心痛点】问题。

            ## 🔍 3. 传统痛点 vs AI解决方案 (Scenarios)
            | 传统工程管理痛点 | 对应的AI解决方案/应用场景 |
            | :--- | :--- |
            | (例：人工巡检效率低、易漏检) | (例：基于边缘计算的计算机视觉(CV)实时识别) |
            | (例：遇到突发情况翻找图纸规程慢) | (例：基于LLM和RAG技术的专属大模型知识库) |

            ## 🛠️ 4. 技术路径与数据基础 (Methodology)
            - **数据来源：** 模型的训练数据是从哪里来的？(如：传感器物联数据、施工日志文本、无人机图像、BIM模型等)
            - **核心算法/模型：** 使用了什么具体技术？(如：随机森林(RF)、支持向量机(SVM)、图神经网络(GNN)、深度强化学习(DRL)等)
            - **为什么用这个算法：** (简述作者选择该算法的理由，如：为了解决非线性问题、为了提高黑箱模型的可解释性等)

            ## 🚧 5. 落地挑战与未来展望 (Challenges)
            *(注：重点关注文章讨论部分，这往往是提出新Idea的宝库)*
            - **数据层面：** (如：数据壁垒、多源异构数据难以融合、数据涉密可用不可见)
            - **算法层面：** (如：黑箱模型缺乏工程师信任、算力要求高无法在工地边缘端部署)
            - **管理层面：** (如：缺乏统一的技术标准和体制机制)

            ## 💡 6. 对我的启发与切入点 (My Ideas)
            - **课题联想：** 这篇文章的方法能平移到我的“国际油气基础设施运维韧性”研究中吗？(例如：能否用它提到的贝叶斯网络来预测油气管道的灾后恢复时间？)
            - **下一步行动：** 
              - [ ] 去查阅文中提到的 xxx 算法的具体原理
              - [ ] 寻找是否有类似油气领域的开源数据集
        """.trimIndent()

        // The same trimIndent rules apply here: every line must keep at least the shared indent.
        val ACADEMIC_READING_TEMPLATE = """
            # 📄 [输入文献标题]

            ## 📌 A. 基础元数据 (Metadata)
            - **作者 & 年份：** 
            - **期刊/会议：** (附上期刊影响因子/中科院分区更佳)
            - **DOI/链接：** 
            - **关键词：** #关键词1 #关键词2 #关键词3
            - **被引次数：** 
            - **课题关联度：** ⭐️⭐️⭐️⭐️⭐️ (1-5星)

            ## 🎯 B. 研究背景与科学问题 (Background & Research Question)
            - **宏观背景：** 这项研究在什么大背景下产生的？(例：建筑业数字化转型、气候变化带来的工程延误等)
            - **文献Gap (痛点)：** 现有研究有什么不足？作者提出了什么别人没解决的问题？
            - **核心科学问题：** 本文试图回答的1-2个核心问题是什么？

            ## 💡 C. 核心创新点 (Core Contributions)
            - **理论创新：** (是否提出了新框架、新指标？)
            - **方法创新：** (是否改进了某种算法？如：将传统网络计划与强化学习结合)
            - **数据/应用创新：** (是否使用了新的数据集？如：某国实际工程缺陷大样本数据)

            ## 🛠️ D. 研究方法与技术路线 (Methodology)
            - **研究对象/样本：** 数据集是什么？规模多大？(例：1015个工程项目的499种缺陷数据)
            - **变量定义：** 
              - 输入变量 (自变量/特征)：
              - 输出变量 (因变量/预测目标)：
            - **核心算法/模型：** (例：多层感知机 MLP、支持向量机 SVM、大语言模型 LLM)
            - **评估指标：** 用什么指标衡量模型好坏？(例：准确率 Accuracy、F1分数、RMSE、R²等)

            ## 📊 E. 核心结果与发现 (Key Findings)
            - **发现 1：** (最重要的模型表现或统计结果)
            - **发现 2：** (不同模型或方法对比的结论)
            - **发现 3：** (作者通过数据得出的管理学或工程学洞见)

            ## 🚧 F. 局限性与未来展望 (Limitations & Future Work)
            *(注：这对寻找你自己的创新点极其重要)*
            - **数据局限：** (例：数据仅来源于单一地区，缺乏跨区域泛化性)
            - **方法局限：** (例：模型属于黑箱，缺乏可解释性；或者分类过于粗糙)
            - **作者建议的未来方向：** (作者在结论中呼吁的未来研究方向是什么？)

            ## 🧠 G. 批判性思考 (Critical Thinking)
            - **逻辑与假设合理性：** 作者的前提假设在现实中成立吗？
            - **指标科学性：** 作者用来评估模型好坏的指标是否足以说明问题？
            - **横向对比：** 与我读过的其他同类文献相比，这篇文章的方法真的更优吗？优势在哪里？

            ## 🚀 H. 对我课题的借鉴与转化 (Actionable Insights for My Research)
            - **痛点共鸣：** 本文解决的问题，在我的“国际油气基础设施运维韧性”研究中存在吗？
            - **方法平移/降维打击：** 本文的算法/框架，能否套用到我的场景和数据上？
            - **寻找我的Idea (填补Gap)：** 本文的“局限性”，能否作为我下一篇论文的“创新点”？

            ## 📚 I. 待追踪文献与扩展 (Follow-up)
            - **重点参考文献追踪：** (记录文中频繁引用、对我也有用的 1-2 篇核心前置文献的作者和年份)
            - **需要学习的技能：** (例：作者开源了代码，我需要去 Github 下载并学习相关的 Python 库)
        """.trimIndent()
    }
}
