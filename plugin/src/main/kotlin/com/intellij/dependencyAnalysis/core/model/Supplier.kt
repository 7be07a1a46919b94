/*
 * Turns raw supplier metadata (organization, authors, description and artifact id) into one
 * supplier name. The constructor runs each input through its own private processor, and each
 * processor uses Suppliers.toSupplier to map any mention of a known organization to its canonical
 * name. The name property then returns the first non-null result in a fixed order.
 */
package com.intellij.dependencyAnalysis.core.model

import java.util.Locale

class Supplier(organization: String? = null,
               authors: String? = null,
               description: String? = null,
               artifactId: String? = null,
               val defaultValue: String? = null) {

  /**
   * A null or blank organization falls back to the artifact id, which gives a value only when it
   * names a known organization: for example, "google-guava" gives "Organization: Google LLC".
   */
  val organization = organization.processOrganization() ?: artifactId.processArtifactId()
  val authors = authors.processAuthors()
  val description = description.processDescription()


  object Suppliers {
    const val NOT_FOUND = "NOASSERTION"
    const val JETBRAINS = "JetBrains s.r.o."
    const val GOOGLE = "Google LLC"
    const val APACHE = "The Apache Software Foundation"
    const val MICROSOFT = "Microsoft Corporation"

    /**
     * Maps a name that mentions a known organization to its canonical supplier name;
     * any other name is returned unchanged.
     * */
    fun toSupplier(s: String): String {
      // The root locale makes the lowercase match independent of the default locale, and because
      // the checks run in order, a string that mentions both jetbrains and google maps to
      // JETBRAINS.
      val lowercaseInput = s.lowercase(Locale.ROOT)
      return when {
        "jetbrains" in lowercaseInput -> JETBRAINS
        "google" in lowercaseInput -> GOOGLE
        "apache" in lowercaseInput -> APACHE
        "microsoft" in lowercaseInput -> MICROSOFT

        else -> s
      }
    }
  }

  private fun String?.processArtifactId() : String? {
    if (this == null) {
      return null
    }
    val supplier = Suppliers.toSupplier(this).let {
      // A result equal to the input means no known organization matched, so an unrecognized
      // artifact id gives null.
      when (it == this) {
        true -> null
        false -> it
      }
    }
    if (supplier == null) {
      return null
    }
    return "Organization: $supplier"
  }

  private fun String?.processOrganization(): String? {
    return when(this.isNullOrBlank()) {
      false -> {
        // drop the "Organization:" prefix before normalizing the name
        val org = Suppliers.toSupplier(this.substringAfter("Organization:").trim())
        "Organization: $org"
      }
      else -> null
    }
  }

  private fun String?.processAuthors(): String? {
  return when(this.isNullOrBlank()) {
    false -> {
      val members = this.substringAfter("Person:").trim()

      // use the organization name if the authors mention a known one
      Suppliers.toSupplier(members).let {
        when (it == members) {
          true -> "Person: $it"
          false -> it
        }
      }
    }
    else -> null
  }
}

  private fun String?.processDescription() : String? {
    return when(this.isNullOrBlank()) {
      false -> {
        // try to get organization from description/url fields
        val supplier = Suppliers.toSupplier(this).let {
          when (it == this) {
            true -> null
            false -> it
          }
        }
        if (supplier == null) null else "Organization: $supplier"
      }
      else -> null
    }
  }

  /**
   * The name is computed on each read, and an explicit defaultValue overrides every derived field.
   */
  val name: String get() {
    return defaultValue ?: organization
    ?: authors
    ?: description
    ?: Suppliers.NOT_FOUND
  }
}
