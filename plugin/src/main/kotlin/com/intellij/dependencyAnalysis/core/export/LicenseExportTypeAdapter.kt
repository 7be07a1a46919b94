/*
 * Writes a License as a JSON object with key, confidence, path, a rules array and a tags array of
 * type and comment objects; a null license becomes JSON null.
 */
package com.intellij.dependencyAnalysis.core.export

import com.google.gson.stream.JsonWriter
import com.jetbrains.themis.License

class LicenseExportTypeAdapter: LicenseTypeAdapter() {

  override fun write(out: JsonWriter?, value: License?) {
    if (value == null) {
      out?.nullValue()
    } else {
      out?.beginObject()

      out?.name("key")?.value(value.key)
      out?.name("confidence")?.value(value.confidence)
      out?.name("path")?.value(value.path)

      // Null rules or tags still produce an empty array, so both fields appear for every non-null
      // license.
      out?.name("rules")?.beginArray()
      value.rules?.forEach { rule ->
        out?.value(rule)
      }
      out?.endArray()

      out?.name("tags")?.beginArray()
      value.tags?.let { tags ->
        tags.forEach { tag ->
          out?.beginObject()
          out?.name("type")?.value(tag.type.name)
          out?.name("comment")?.value(tag.comment)

          out?.endObject()
        }
      }
      out?.endArray()


      out?.endObject()
    }
  }

}
