package com.intellij.dependencyAnalysis.core.export

import com.intellij.dependencyAnalysis.core.model.ProjectMetadata
import java.util.Comparator

class MarkdownCreator(projectMetadata: ProjectMetadata,
                      excludedDependencies: Set<String> = emptySet()):
    ThirdPartyDependencies(projectMetadata, excludedDependencies) {

    override val typeName: String
        get() = "md"
    private val subTitle = "This page lists the third-party software dependencies used in ${projectMetadata.name}"

    override fun createDocument(): String {
        val nullSafeStringComparator: Comparator<String?> =
            Comparator { a: String?, b: String? ->
                when {
                    a == null && b == null -> 0
                    a == null -> -1
                    b == null -> 1
                    else -> a.length.compareTo(b.length)
                }
            }

        val nameOfColumns = SbomData(DEPENDENCY_TOP, VERSION_TOP,
            "", COPYRIGHT_TOP, listOf(ShortLicense(LICENSES_TOP, null)))

        // The header row joins the data so that every column is at least as wide as its header
        // label. The header's empty homepage makes it pad like an unlinked name.
        val dataTable = data + nameOfColumns
        val licenses = dataTable.maxByOrNull { it.licenses.getLicenses().length }?.licenses
            ?: listOf(ShortLicense(LICENSES_TOP, null))
        // Longest value of each column, used to pad the table cells
        val maxProperties = SbomData(
            dependencyName = dataTable.maxOfWith(Comparator.comparing(String::length)) { it.dependencyName },
            version = dataTable.maxOfWith(Comparator.comparing(String::length)) { it.version },
            homepageUrl = dataTable.maxOfWith(Comparator.comparing(String::length)) { it.homepageUrl },
            copyright = dataTable.maxOfWith(nullSafeStringComparator) { it.copyright },
            licenses = licenses)

        // Cells are wrapped as "| text |", so SPACE_LEN adds one space on each side.
        // FORMAT_WORD_LEN covers the "[", "]", "(" and ")" of a linked name. For example, a 6-char
        // name and a 20-char URL give 6+20+2+4 = 32 dashes.
        val formatLine = "|" + "-".repeat(maxProperties.dependencyName.length + maxProperties.homepageUrl.length +
                SPACE_LEN + FORMAT_WORD_LEN) +
                "|" + "-".repeat(maxProperties.version.length + SPACE_LEN) + "|" +
                "-".repeat(maxProperties.licenses.getLicenses().length + SPACE_LEN) + "|"

        val top = mutableListOf(TITLE, NEW_LINE_MD,
                                subTitle, NEW_LINE_MD,
                                createRow(nameOfColumns, maxProperties), NEW_LINE,
                                formatLine).joinToString(separator = "")

        // The header is not repeated here; only data rows follow the separator line.
        return (mutableListOf(top) +
                data.map { createRow(it, maxProperties) }).joinToString(separator = "\n")
    }

    /**
     * Several licenses share one cell, separated by " <br/> ". A license links to its homepage
     * only when that homepage is non-empty.
     */
    private fun List<ShortLicense>.getLicenses() = this.joinToString(separator = NEW_LINE_TABLE) {
        if (!it.homepageUrl.isNullOrEmpty())
            "[${it.licenseId}](${it.homepageUrl})"
        else
            it.licenseId
    }

    /**
     * Never negative, because String.repeat throws on a negative count.
     */
    private fun numbOfSpace(a: Int, b: Int): Int { return if (a >= b) 0 else b - a }

    private fun createRow(row: SbomData, maxElem: SbomData): String {
        val dependencyName: String
        val versionName: String
        val licensesName: String

        // An unlinked name is padded by the four characters a link would add, so it aligns with
        // linked rows.
        if (row.homepageUrl == ""){
            val iter = numbOfSpace(row.dependencyName.length, maxElem.dependencyName.length + maxElem.homepageUrl.length)
            dependencyName = row.dependencyName + " ".repeat(FORMAT_WORD_LEN + iter)
        }
        else {
            val iter = numbOfSpace(row.dependencyName.length + row.homepageUrl.length,
                maxElem.dependencyName.length + maxElem.homepageUrl.length)
            dependencyName = "[${row.dependencyName}](${row.homepageUrl})" + " ".repeat(iter)
        }

        var iter = numbOfSpace(row.version.length, maxElem.version.length)
        versionName = row.version + " ".repeat(iter)
        iter = numbOfSpace(row.licenses.getLicenses().length, maxElem.licenses.getLicenses().length)
        licensesName = row.licenses.getLicenses() + " ".repeat(iter)

        return "| $dependencyName | $versionName | $licensesName |"
    }

    companion object MdUtils {
        private const val TITLE = "# Third-party software list"
        private const val DEPENDENCY_TOP = "Dependency"
        private const val VERSION_TOP = "Version"
        private const val COPYRIGHT_TOP = "Copyright"
        private const val LICENSES_TOP = "Licenses"
        private const val NEW_LINE_MD = "\n\n"
        private const val NEW_LINE_TABLE = " <br/> "
        private const val NEW_LINE = "\n"
        private const val SPACE_LEN = 2
        private const val FORMAT_WORD_LEN = 4
    }
}
