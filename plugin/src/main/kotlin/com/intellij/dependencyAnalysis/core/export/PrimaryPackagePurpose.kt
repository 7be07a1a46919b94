/*
 * Enumerates the fixed set of primary purposes that a package can declare.
 */
package com.intellij.dependencyAnalysis.core.export

enum class PrimaryPackagePurpose {
    OTHER,
    INSTALL,
    ARCHIVE,
    FIRMWARE,
    APPLICATION,
    FRAMEWORK,
    LIBRARY,
    CONTAINER,
    SOURCE,
    DEVICE,
    OPERATING_SYSTEM,
    FILE,
}
