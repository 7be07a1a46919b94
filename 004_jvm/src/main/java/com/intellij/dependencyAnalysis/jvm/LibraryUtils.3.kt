package com.intellij.dependencyAnalysis.jvm

import com.intellij.dependencyAnalysis.core.model.CacheWrapper
import com.intellij.dependencyAnalysis.core.model.Supplier
import com.intellij.dependencyAnalysis.core.utils.getNoneLicense
import com.intellij.dependencyAnalysis.core.utils.isNone
import com.intellij.openapi.application.readActionUndispatched
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.readText
import com.jetbrains.themis.Detector
import com.jetbrains.themis.areDetected
import org.apache.maven.model.io.xpp3.MavenXpp3Reader
import java.util.LinkedHashSet

// Looks for a library's licenses, supplier and home page in a pom.xml below the META-INF folder.
suspend fun findInPomFile(rootFile: VirtualFile, licensesAreDetected: Boolean): InfoLibrary {
    var homePageUrlLibrary: String = ""
    var supplier: Supplier = Supplier()
    val licenseSet = LicenseSet()
  
    val metaInfFolder = readActionUndispatched { rootFile.findChild("META-INF") }
  
    if (metaInfFolder?.isDirectory == true) {
        val childListToProcess = metaInfFolder.children.toMutableList()
  
        while (childListToProcess.isNotEmpty()) {
            // Taking from the end makes this a depth-first walk. Each pom.xml found overwrites the
            // supplier and home page, so the last one processed wins, while licenses add up across
            // all of them.
            val child = childListToProcess.removeAt(childListToProcess.lastIndex)
  
            if (child.isDirectory) {
                childListToProcess.addAll(child.children)
            } else if (child.name == "pom.xml") {
                val pomXmlModel = readActionUndispatched { MavenXpp3Reader().read(child.inputStream, false) }
                supplier = pomXmlModel.toSupplier()
                // Even when licenses are already known, the pom still supplies the supplier and
                // home page.
                if (!licensesAreDetected) {
                    pomXmlModel.licenses?.forEach { l -> // licence in pom.xml

                        val licenseName = l?.name?.let { name ->
                            CacheWrapper.mapCacheLicense.getOrPut(name) {
                                Detector.detectLicenses(name, null)
                            }.map {
                                // Each cached result gets a fresh empty paths set, so later
                                // additions to paths don't reach the cache entry.
                                it.copy(
                                    paths = LinkedHashSet()
                                )
                            }

                        } ?: getNoneLicense()

                        // A GPL key with no exception key might really be a GPL-with-exception
                        // license. The URL is checked too, and only its non-GPL keys are added, so
                        // the GPL entry from the name is kept.
                        val licenseFromNameAndUrl = if (licenseName.areDetected() &&
                            licenseName.any { it.key.startsWith("GPL-") } && licenseName.all {
                                !it.key.lowercase().contains("exception")
                            }) {
                            // double check for possibility GPL-*-exception
                            val licenseFromUrl = l?.url?.let { url ->
                                CacheWrapper.mapCacheLicense.getOrPut(url) {
                                    getLicenseFromUrl(url, null)
                                }.map { it.copy(paths = LinkedHashSet()) }
                            } ?: getNoneLicense()
                            licenseFromUrl.takeIf { it.areDetected() }?.let { license ->
                                licenseName + license.filterNot { it.key.startsWith("GPL-") }
                            } ?: licenseName
                        } else {
                            licenseName
                        }

                        // Fallback order: name (plus URL), then URL alone, then the comments. Last
                        // comes the raw name result, but only if none of its entries is the none
                        // license. Otherwise nothing is added.
                        val licenses = licenseFromNameAndUrl.takeIf { it.areDetected() }
                            ?: (l?.url?.let { url ->
                                CacheWrapper.mapCacheLicense.getOrPut(url) {
                                    getLicenseFromUrl(url, null)
                                }.map { it.copy(paths = LinkedHashSet()) }
                            } ?: getNoneLicense()).takeIf { it.areDetected() }
                            ?: (l?.comments?.let { comment ->
                                CacheWrapper.mapCacheLicense.getOrPut(comment) {
                                    Detector.detectLicenses(comment, null)
                                }.map { it.copy(paths = LinkedHashSet()) }
                            } ?: getNoneLicense()).takeIf { it.areDetected() }
                            ?: licenseName.takeIf { names -> names.all { !it.isNone() } }
                        if (licenses != null) {
                            licenseSet.addAll(licenses)
                        }

                    }

                    // This runs only when nothing was detected, including from earlier pom files.
                    // The first XML comment with a detected license is used.
                    if (!licenseSet.areDetected()) {

                        val xmlContent = child.readText()
                        val matchedStrings = extractComments(xmlContent) // license info from comments in the xml file

                        val license = matchedStrings.map { match ->
                            CacheWrapper.mapCacheLicense.getOrPut(match) {
                                Detector.detectLicenses(match, null)
                            }.map { it.copy(paths = LinkedHashSet()) }
                        }.firstOrNull { it.areDetected() }?.takeIf { it.areDetected() }
                        if (license != null) {
                            licenseSet.addAll(license)
                        }

                    }
                }

                homePageUrlLibrary = pomXmlModel.url ?: ""
            }
        }
    }
    // The returned set is never empty.
    if (licenseSet.isEmpty()) licenseSet.addAll(getNoneLicense())
    return InfoLibrary(licenseSet, homePageUrlLibrary, supplier)
}
