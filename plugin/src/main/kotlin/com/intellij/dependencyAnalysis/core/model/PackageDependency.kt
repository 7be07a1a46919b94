package com.intellij.dependencyAnalysis.core.model

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.intellij.openapi.application.readActionUndispatched
import java.io.File
import java.lang.reflect.Type

data class PackageDependency (
    var version: String = "NO_VERSION",
    var name: String = "NO_NAME",
    var path: String = "NO_PATH",
    var author: String? = null,
    var authorEmail: String? = null,
    var resolved: String? = null,
    var license: List<String>? = null,
    var checkSum: String? = null,
    var repository: String? = null,
    var homepage: String? = null,
) {
    /**
     * Registers the Author adapter because the package.json "author" field may be a plain string
     * or an object. Being declared in the body, this field is not part of equals, hashCode or
     * copy.
     */
    private val gson = GsonBuilder()
        .registerTypeAdapter(Author::class.java, AuthorDeserializer())
        .create()

    /**
     * Both name and version must differ from their placeholder defaults.
     */
    fun hasValidName() = name != "NO_NAME" && version != "NO_VERSION"

    /**
     * Returns model id.
     *
     * The id is a combination of model's name and model's version.
     *
     * @return id as a String
     */
    val id: String
        get() = name + version

    // Methods

    /**
     * Returns the supplier of the dependency according to it's manager.
     *
     * Returns the supplier according to dependency manager, if relevant for dependency.
     * Return empty supplier otherwise.
     *
     * @param [manager] The dependency manager.
     */
    suspend fun getSupplier(manager: DependencyManager): Supplier {
        return when (manager) {
            DependencyManager.npm -> {
                getSupplierFromPackageJson()
            }

            DependencyManager.PyPi -> {
                getSupplier()
            }

            else -> Supplier()
        }
    }

    /**
     * Returns the supplier of the dependency.
     *
     * Returns the supplier from basic model, if one of them exists in the model.
     * Return empty supplier otherwise.
     */
    private fun PackageDependency.getSupplier(): Supplier {
        val author = this.author ?: ""
        val authorEmail = this.authorEmail ?: ""

        if (author.isBlank() && authorEmail.isBlank()) {
            return Supplier()
        }

        // Format: "author email"
        val authorAndEmail = "$author $authorEmail"

        // One blank part leaves a stray space; author "A" with a blank email gives "A ".
        return Supplier(defaultValue = authorAndEmail)
    }

    /**
     * Returns the supplier of the dependency.
     *
     * Returns the author from the model if set, otherwise the supplier read from package.json.
     * Return empty supplier if package.json does not exist.
     */
    private suspend fun getSupplierFromPackageJson(): Supplier {
        // A non-null author on the model, even an empty one, wins, and package.json is never read.
        // The run block only runs when author is null.
        author?.let {
            return Supplier(defaultValue = it)
        } ?: run {
            // The path is treated as a directory. The default "NO_PATH" resolves against the
            // working directory, so it normally leads to an empty Supplier.
            val packageJsonFile = File("$path/package.json")

            if (!packageJsonFile.exists()) {
                return Supplier()
            }

            // Read package.json
            val text = readActionUndispatched { packageJsonFile.readText() }
            val packageJson = this@PackageDependency.gson.fromJson(text, PackageJson::class.java)

            // The safe call covers fromJson returning null for an empty file.
            return when (val packageAuthor = packageJson?.author) {
                is Author.StringAuthor -> {
                    Supplier(defaultValue = packageAuthor.value, description = packageJson.description)
                }

                is Author.ObjectAuthor -> {
                    Supplier(defaultValue = packageAuthor.value.name, description = packageJson.description)
                }
                else -> {
                    // Covers a missing or JSON-null author, so only the description is kept.
                    Supplier(description = packageJson?.description)
                }
            }
        }
    }

    // Nested classes

    private data class PackageJson(
        val author: Author?,
        val description: String?,
    )

    sealed class Author {
        data class StringAuthor(val value: String) : Author()

        data class ObjectAuthor(val value: AuthorObject) : Author()
    }

    data class AuthorObject(
        val name: String,
        val email: String? = null,
        val url: String? = null,
    )

    private class AuthorDeserializer : JsonDeserializer<Author> {
        override fun deserialize(
            json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?
        ): Author {
            // A null element or context yields an empty-name StringAuthor instead of null.
            json ?: return Author.StringAuthor("")

            context ?: return Author.StringAuthor("")

            return if (json.isJsonObject) {
                val author = context.deserialize<AuthorObject>(json, AuthorObject::class.java)
                Author.ObjectAuthor(author)
            } else {
                // Non-object values are taken via asString, so a numeric author becomes its text.
                Author.StringAuthor(json.asString)
            }
        }
    }
}
