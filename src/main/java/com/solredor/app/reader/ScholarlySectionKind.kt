/*
 * The kinds of scholarly section, each with a display label string.
 */
package com.solredor.app.reader

enum class ScholarlySectionKind(val label: String) {
    TITLE("标题"),
    ABSTRACT("摘要"),
    BODY("正文"),
    ACKNOWLEDGEMENTS("致谢"),
    REFERENCES("参考文献"),
}
