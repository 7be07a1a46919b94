package com.intellij.dependencyAnalysis.core.export

/**
 * Gson writes constant names verbatim, so renaming one changes the exported file types.
 */
enum class FileType {
    OTHER,
    DOCUMENTATION,
    IMAGE,
    VIDEO,
    ARCHIVE,
    SPDX,
    APPLICATION,
    SOURCE,
    BINARY,
    TEXT,
    AUDIO
}
