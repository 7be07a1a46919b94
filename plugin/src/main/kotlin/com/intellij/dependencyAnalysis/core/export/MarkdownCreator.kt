/*
 * Writes the third-party dependency list as a Markdown document: a title and subtitle, a header
 * row built from the column names, a dash separator line, then one row per entry in data. Column
 * widths come from the longest value in each column across the data and the header, and each cell
 * is padded with spaces so the raw text lines up. Several licenses for one dependency share a
 * cell, joined with HTML line breaks, and names or licenses with a homepage are written as
 * Markdown links.
 */
package com.intellij.dependencyAnalysis.core.export

import com.intellij.dependencyAnalysis.core.model.ProjectMetadata
import java.io.Writer

/**
 * This class creates a Markdown file
 * It reads [SbomData] objects and lists them in tables
 * If found multiple licenses for a dependency it produces a new line .i.e it adds to the same row
 */

class MarkdownCreator(projectMetadata: ProjectMetadata, excludedDependencies: Set<String> = emptySet()) :
    ThirdPartyDependencies(
        projectMetadata,
        excludedDependencies,
    ) {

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


    private val subTitle = "This page lists the third-party software dependencies used in ${projectMetadata.name}"

    override fun serializeAsDocument(writer: Writer) {
        val nullSafeStringComparator =
            Comparator { a: String?, b: String? ->
                when {
                    a == null && b == null -> 0
                    a == null -> -1
                    b == null -> 1
                    else -> a.length.compareTo(b.length)
                }
            }
        val nameOfColumns =
            SbomData(DEPENDENCY_TOP, VERSION_TOP, "", COPYRIGHT_TOP, listOf(ShortLicense(LICENSES_TOP, null)))
        // Adding the header entry makes the widths cover the column titles and keeps dataTable
        // non-empty, so the maxWith calls below never see an empty list.
        val dataTable = data + nameOfColumns

        fun joinLicenses(licenses: List<ShortLicense>): String {
            return licenses.joinToString(separator = NEW_LINE_TABLE) {
                // Both null and empty URLs give the plain id, so "MIT" with a homepage becomes
                // "[MIT](url)" but stays "MIT" without one.
                if (it.homepageUrl == "" || it.homepageUrl == null) {
                    it.licenseId
                } else
                    "[${it.licenseId}](${it.homepageUrl})"
            }
        }

        // Takes the license list whose joined text is longest; the fallback only applies if
        // dataTable were empty.
        val licenses =
            dataTable.maxByOrNull { data -> joinLicenses(data.licenses).length }?.licenses
                ?: listOf(ShortLicense(LICENSES_TOP, null))

        val lengthComparator =
            Comparator.comparing<String, Int> { x ->
                x.length
            }

        // Returns how much padding is missing, never negative: (3, 8) gives 5, (9, 8) gives 0.
        fun spacesNeeded(x: Int, y: Int): Int {
            return if (x >= y) {
                0
            } else {
                y - x
            }
        }


        // Each field is chosen on its own, so the result can mix values from different entries.
        val maxProperties =
            SbomData(
                dataTable.map { sbom -> sbom.dependencyName }.maxWith(lengthComparator),
                dataTable.map { sbom -> sbom.version }.maxWith(lengthComparator),
                dataTable.map { sbom -> sbom.homepageUrl }.maxWith(lengthComparator),
                dataTable.map { sbom -> sbom.copyright }.maxWith(nullSafeStringComparator),
                licenses
            )
        // SPACE_LEN covers the blanks around each cell, and FORMAT_WORD_LEN covers the four
        // bracket characters of a Markdown link.
        val formatLine =
            "|" + "-".repeat(maxProperties.dependencyName.length + maxProperties.homepageUrl.length + SPACE_LEN + FORMAT_WORD_LEN) + "|" + "-".repeat(
                maxProperties.version.length + SPACE_LEN
            ) + "|" + "-".repeat(
                joinLicenses(maxProperties.licenses).length + SPACE_LEN
            ) + "|"


        fun createRow(row: SbomData, widest: SbomData): String {
            val maxDName = widest.dependencyName
            val maxVersion = widest.version
            val maxUrl = widest.homepageUrl
            val maxLicense = joinLicenses(widest.licenses)

            val dependencyCell =
                if (row.homepageUrl == "") {
                    // Plain names get four extra spaces to match the link brackets: name "abc",
                    // widest name 5 and URL 10 gives 12 + 4 spaces, width 19; "[ab](x.io)" gives 9
                    // spaces, also width 19.
                    val nameSpaces = spacesNeeded(row.dependencyName.length, maxDName.length + maxUrl.length)
                    "${row.dependencyName}${" ".repeat(nameSpaces + FORMAT_WORD_LEN)}"
                } else {
                    val nameSpaces =
                        spacesNeeded(
                            row.dependencyName.length + row.homepageUrl.length,
                            maxDName.length + maxUrl.length,
                        )
                    "[${row.dependencyName}](${row.homepageUrl})${" ".repeat(nameSpaces)}"
                }

            val verionSpaces = spacesNeeded(row.version.length, maxVersion.length)
            val versionCell = "${row.version}${" ".repeat(verionSpaces)}"

            val license = joinLicenses(row.licenses)
            val licenseSpaces = spacesNeeded(license.length, maxLicense.length)
            val licenseCell = "$license${" ".repeat(licenseSpaces)}"


            return "| $dependencyCell | $versionCell | $licenseCell |"
        }

        //The header row is padded to the widths of [maxProperties]
        val top = listOf(
            TITLE,
            NEW_LINE_MD,
            subTitle,
            NEW_LINE_MD,
            createRow(nameOfColumns, maxProperties),
            NEW_LINE,
            formatLine
        ).joinToString("")
        // Data rows use data, not dataTable, so the column titles appear only once, in the header.
        val document = listOf(top) + data.map { elem -> createRow(elem, maxProperties) }

        // Lines are joined without a trailing newline.
        val content = document.joinToString(separator = NEW_LINE)
        writer.write(content)
    }


    override val typeName: String get() {
        return "md"
    }

}
