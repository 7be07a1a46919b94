/*
 * Holds licenses in insertion order and rejects any license whose key is already present.
 */
package com.intellij.dependencyAnalysis.jvm

import com.jetbrains.themis.License

/**
 * Represents unique set of licenses (no duplication by `key` field).
 */
class LicenseSet : LinkedHashSet<License>() {
    override fun add(element: License): Boolean {
        // Scans every entry, so each add is linear in the set's size.
        return if (any { it.key == element.key }) {
            false
        }
        else {
            super.add(element)
        }
    }

    override fun addAll(elements: Collection<License>): Boolean {
        elements.forEach { add(it) }
        return true
    }

    /**
     * An empty set counts as not detected.
     */
    fun areDetected(): Boolean {
        return this.isNotEmpty() && all { it.isDetected }
    }
}
