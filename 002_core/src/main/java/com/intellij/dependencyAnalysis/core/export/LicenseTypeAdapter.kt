package com.intellij.dependencyAnalysis.core.export

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.jetbrains.themis.License
import com.jetbrains.themis.LicenseTagType

/**
 * Base of the JSON forms of a license; each subclass writes its own fields. Reading takes back any
 * of the fields they write (key, name, url, text, path, confidence, rules, tags) and skips the rest.
 */
abstract class LicenseTypeAdapter : TypeAdapter<License>() {

  override fun read(reader: JsonReader): License? {
    if (reader.peek() == JsonToken.NULL) {
      reader.nextNull()
      return null
    }
    val strings = mutableMapOf<String, String?>()
    var confidence = 0f
    val rules = mutableListOf<String>()
    val tags = mutableListOf<Pair<LicenseTagType, String>>()
    reader.beginObject()
    while (reader.hasNext()) {
      val field = reader.nextName()
      when {
        reader.peek() == JsonToken.NULL -> reader.nextNull()
        field == "confidence" -> confidence = reader.nextDouble().toFloat()
        field == "rules" -> reader.readArray { rules += reader.nextString() }
        field == "tags" -> reader.readArray {
          var type: String? = null
          var comment = ""
          reader.beginObject()
          while (reader.hasNext()) {
            when (reader.nextName()) {
              "type" -> type = reader.nextString()
              "comment" -> comment = reader.nextString()
              else -> reader.skipValue()
            }
          }
          reader.endObject()
          type?.let { tags += LicenseTagType.valueOf(it) to comment }
        }
        field in STRING_FIELDS -> strings[field] = reader.nextString()
        else -> reader.skipValue()
      }
    }
    reader.endObject()
    return License(
      key = strings["key"].orEmpty(),
      name = strings["name"],
      url = strings["url"],
      text = strings["text"],
      path = strings["path"],
      confidence = confidence,
      rules = rules,
    ).apply { tags.forEach { (type, comment) -> addTag(type, comment) } }
  }

  private inline fun JsonReader.readArray(readElement: () -> Unit) {
    beginArray()
    while (hasNext()) readElement()
    endArray()
  }

  private companion object {
    val STRING_FIELDS = setOf("key", "name", "url", "text", "path")
  }
}
