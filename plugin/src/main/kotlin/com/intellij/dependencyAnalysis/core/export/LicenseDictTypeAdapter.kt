package com.intellij.dependencyAnalysis.core.export

import com.google.gson.stream.JsonWriter
import com.jetbrains.themis.License

/**
 * A license's entry in the license dictionary: its key, name, url and text, each where present.
 */
class LicenseDictTypeAdapter : LicenseTypeAdapter() {

  override fun write(out: JsonWriter, value: License?) {
    if (value == null) {
      out.nullValue()
      return
    }
    out.beginObject()
    out.name("key").value(value.key)
    value.name?.let { out.name("name").value(it) }
    value.url?.let { out.name("url").value(it) }
    value.text?.let { out.name("text").value(it) }
    out.endObject()
  }
}
