// Stand-in for the license detector: a small table of common licenses, found by SPDX id or expression,
// by name, by URL or by short identifying phrases of their texts. Nothing reaches the network.
package com.jetbrains.themis

import java.io.File
import java.net.URI
import java.nio.file.Path

private const val PROPRIETARY = "PROPRIETARY-LICENSE"

// key | name | urls | aliases (;) | phrases: groups joined by & must all occur, ; separates alternatives, ! must not occur
private val TABLE = """
MIT|MIT License|https://opensource.org/licenses/MIT|Expat;MIT/X11|Permission is hereby granted, free of charge, to any person obtaining a copy
Apache-2.0|Apache License 2.0|https://www.apache.org/licenses/LICENSE-2.0 https://opensource.org/licenses/Apache-2.0|ASL 2.0;AL 2.0|Apache License, Version 2.0;Apache License 2.0;apache.org/licenses/LICENSE-2.0
BSD-2-Clause|BSD 2-Clause "Simplified" License|https://opensource.org/licenses/BSD-2-Clause|Simplified BSD License;FreeBSD License;2-Clause BSD License|Redistributions of source code must retain the above copyright notice&!endorse or promote products
BSD-3-Clause|BSD 3-Clause "New" or "Revised" License|https://opensource.org/licenses/BSD-3-Clause|New BSD License;Modified BSD License;Revised BSD License;3-Clause BSD License;BSD License|Redistributions of source code must retain the above copyright notice&endorse or promote products&!All advertising materials
ISC|ISC License|https://opensource.org/licenses/ISC||Permission to use, copy, modify, and/or distribute this software for any purpose&this permission notice appear in all copies
EPL-1.0|Eclipse Public License 1.0|https://www.eclipse.org/legal/epl-v10.html||Eclipse Public License v1.0;Eclipse Public License, Version 1.0;Eclipse Public License 1.0;eclipse.org/legal/epl-v10
EPL-2.0|Eclipse Public License 2.0|https://www.eclipse.org/legal/epl-2.0/ https://www.eclipse.org/legal/epl-v20.html||Eclipse Public License v2.0;Eclipse Public License, Version 2.0;Eclipse Public License 2.0;eclipse.org/legal/epl-2.0;eclipse.org/legal/epl-v20
MPL-2.0|Mozilla Public License 2.0|https://www.mozilla.org/en-US/MPL/2.0/ https://mozilla.org/MPL/2.0/||Mozilla Public License Version 2.0;Mozilla Public License, v. 2.0;Mozilla Public License 2.0;mozilla.org/MPL/2.0
LGPL-2.1-only|GNU Lesser General Public License v2.1 only|https://www.gnu.org/licenses/old-licenses/lgpl-2.1.html|LGPLv2.1|GNU Lesser General Public License&Version 2.1, February 1999
LGPL-3.0-only|GNU Lesser General Public License v3.0 only|https://www.gnu.org/licenses/lgpl-3.0.html https://www.gnu.org/licenses/lgpl.html|LGPLv3|GNU Lesser General Public License Version 3, 29 June 2007;This version of the GNU Lesser General Public License incorporates
GPL-2.0-only|GNU General Public License v2.0 only|https://www.gnu.org/licenses/old-licenses/gpl-2.0.html|GPLv2|GNU General Public License&Version 2, June 1991&!GNU Library General Public License Version 2, June 1991
GPL-3.0-only|GNU General Public License v3.0 only|https://www.gnu.org/licenses/gpl-3.0.html https://www.gnu.org/licenses/gpl.html|GPLv3|GNU General Public License Version 3, 29 June 2007;The GNU General Public License is a free, copyleft license
AGPL-3.0-only|GNU Affero General Public License v3.0 only|https://www.gnu.org/licenses/agpl-3.0.html|AGPLv3|GNU Affero General Public License Version 3, 19 November 2007;The GNU Affero General Public License is a free, copyleft license
CDDL-1.0|Common Development and Distribution License 1.0|https://opensource.org/licenses/CDDL-1.0|CDDL|Common Development and Distribution License (CDDL) Version 1.0;Common Development and Distribution License Version 1.0
Unlicense|The Unlicense|https://unlicense.org/||This is free and unencumbered software released into the public domain
CC0-1.0|Creative Commons Zero v1.0 Universal|https://creativecommons.org/publicdomain/zero/1.0/|CC0;CC0 1.0 Universal|CC0 1.0 Universal
Classpath-exception-2.0|Classpath exception 2.0|https://www.gnu.org/software/classpath/license.html|Classpath Exception;CPE;CE|Linking this library statically or dynamically with other modules is making a combined work;Classpath exception
$PROPRIETARY|Proprietary License|||
"""

// URLs naming two licenses at once
private val COMBINED_URLS = mapOf(
  "openjdk.java.net/legal/gplv2+ce" to listOf("GPL-2.0-only", "Classpath-exception-2.0"),
  "openjdk.org/legal/gplv2+ce" to listOf("GPL-2.0-only", "Classpath-exception-2.0"),
)

private val FILLER = setOf("the", "license", "licence", "version", "v", "ver", "only", "software", "public", "general")
private val PARTS = Regex("""\s+(?:OR|AND|WITH|or|and|with)\s+|\s+w/\s*|\s*\+\s*""")
private val LICENSE_PAGE = Regex("""^(?:spdx|opensource)\.org/licenses?/([^/?#]+)""")
private val SPDX_TAG = Regex("""SPDX-License-Identifier:\s*([^\r\n*]+)""")

/** Lower case, letters and digits split apart, every other run of characters one space. */
private fun textForm(s: String) =
  s.lowercase().replace(Regex("(?<=[a-z])(?=[0-9])|(?<=[0-9])(?=[a-z])"), " ").replace(Regex("[^a-z0-9]+"), " ").trim()

/** A name without filler words and without a trailing ".0" ("Apache License, Version 2.0" gives "apache 2"). */
private fun nameForm(s: String): String {
  val words = textForm(s.replace("+", " plus ")).split(' ').filter { it.isNotEmpty() && it !in FILLER }.toMutableList()
  while (words.size > 1 && words.last() == "0" && words[words.size - 2].all(Char::isDigit)) words.removeAt(words.lastIndex)
  return words.joinToString(" ")
}

private fun urlForm(u: String) = u.trim().lowercase().substringAfter("://").removePrefix("www.").trimEnd('/')
  .replace(Regex("""\.(html?|txt|php|md|json)$"""), "").trimEnd('/')

private class Phrases(val key: String, val groups: List<List<String>>, val absent: List<String>)

object Detector {
  val allLicenses: MutableMap<String, License> = linkedMapOf()
  private val names = HashMap<String, String>()
  private val urls = HashMap<String, List<String>>(COMBINED_URLS)
  private val phrases = ArrayList<Phrases>()

  init {
    TABLE.trim().lines().forEach { line ->
      val (key, name, urlList, aliases, texts) = line.split("|")
      val links = urlList.split(" ").filter { it.isNotEmpty() }
      val spdxUrl = if (key == PROPRIETARY) null else "https://spdx.org/licenses/$key.html"
      allLicenses[key] = License(key, name, links.firstOrNull(), spdxUrl, links.firstOrNull(), confidence = 1f)
      (listOf(key, name) + aliases.split(";")).filter { it.isNotBlank() }.forEach { names.putIfAbsent(nameForm(it), key) }
      links.forEach { urls[urlForm(it)] = listOf(key) }
      val groups = texts.split("&").filter { it.isNotBlank() }
      val (absent, present) = groups.partition { it.startsWith("!") }
      if (present.isNotEmpty()) {
        phrases += Phrases(key, present.map { g -> g.split(";").map(::textForm) }, absent.map { textForm(it.drop(1)) })
      }
    }
  }

  fun getLicenseByKey(key: String): License? = allLicenses[key]?.copy(paths = linkedSetOf())

  fun addLicense(license: License) {
    allLicenses[license.key] = license
  }

  /** By SPDX id or expression, name, URL, SPDX-License-Identifier line or text phrases; else one UNKNOWN license with the text. */
  fun detectLicenses(text: String?, path: String? = null): List<License> {
    if (text.isNullOrBlank()) return listOf(License(NONE, path = path))
    val t = text.trim()
    byIdOrName(t)?.let { keys ->
      val rule = if (keys.size > 1) "expression" else if (keys[0].equals(t, ignoreCase = true)) "id" else "name"
      return keys.map { hit(it, rule, path) }
    }
    if (t.none(Char::isWhitespace) && (t.contains("://") || t.startsWith("www."))) {
      urlKeys(t)?.let { keys -> return keys.map { hit(it, "url", path) } }
    }
    SPDX_TAG.find(t)?.let { m -> byIdOrName(m.groupValues[1])?.let { keys -> return keys.map { hit(it, "spdx-tag", path) } } }
    val form = " ${textForm(t)} "
    val found = phrases.mapNotNull { p ->
      if (p.absent.any { " $it " in form }) return@mapNotNull null
      val counts = p.groups.map { g -> g.count { " $it " in form } }
      if (counts.any { it == 0 }) null else hit(p.key, "text", path, counts.sum().toFloat() / p.groups.sumOf { it.size })
    }
    return found.ifEmpty { listOf(License(UNKNOWN, text = text, path = path)) }
  }

  internal fun fromUrl(url: String, path: String?): List<License> {
    if (url.startsWith("file:")) {
      val text = runCatching { File(URI(url)).readText() }.getOrNull()
      if (text != null) return detectLicenses(text, path)
    }
    return urlKeys(url)?.map { hit(it, "url", path) } ?: listOf(License(UNKNOWN, url = url, path = path))
  }

  private fun hit(key: String, rule: String, path: String?, confidence: Float = 1f) =
    allLicenses.getValue(key).copy(path = path, confidence = confidence, rules = listOf(rule), paths = linkedSetOf())

  private fun lookup(s: String): String? {
    val t = s.trim { it == '(' || it == ')' || it.isWhitespace() }
    return allLicenses.keys.firstOrNull { it.equals(t, ignoreCase = true) } ?: nameForm(t).takeIf { it.isNotEmpty() }?.let(names::get)
  }

  /** One license, or every part of an expression or compound name when each part is known. */
  private fun byIdOrName(s: String): List<String>? {
    if (s.length > 200) return null
    lookup(s)?.let { return listOf(it) }
    val parts = s.split(PARTS).filter { it.isNotBlank() }
    if (parts.size < 2) return null
    return parts.map { lookup(it) ?: return null }.distinct()
  }

  private fun urlKeys(url: String): List<String>? {
    val form = urlForm(url)
    return urls[form] ?: LICENSE_PAGE.find(form)?.let { byIdOrName(it.groupValues[1]) }
  }
}

fun Detector.detectLicensesFromUrl(url: String, path: String? = null): List<License> = fromUrl(url, path)

/** Every file directly in the folder whose name matches [licenseFileNamePattern]; NONE when there is none. */
fun Detector.detectLicensesFromFolder(path: Path): List<License> {
  val files = path.toFile().listFiles { f -> f.isFile && licenseFileNamePattern.matches(f.name) }.orEmpty().sortedBy { it.name }
  return files.flatMap { detectLicenses(it.readText(), it.path) }.ifEmpty { listOf(License(NONE)) }
}

val licenseFileNamePattern = Regex("(?i)(UN)?LICEN[CS]E([-._].*)?|COPYING([-._].*)?")

val spdxIdentifiers: Set<String>
  get() = Detector.allLicenses.values.filter { it.spdxUrl != null }.mapTo(linkedSetOf()) { it.key }

/** Non-empty and every license detected. */
fun areDetected(licenses: Collection<License>?): Boolean = !licenses.isNullOrEmpty() && licenses.all { it.isDetected }

@JvmName("areDetectedExt")
fun Collection<License>?.areDetected(): Boolean = areDetected(this)
