package com.intellij.dependencyAnalysis.core.export

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.jetbrains.themis.License

/**
 * Base of the JSON forms of a license: each subclass writes its own fields; reading takes back the
 * fields a form holds.
 */
abstract class LicenseTypeAdapter : TypeAdapter<License>() {

  override fun read(reader: JsonReader): License? = Gson().fromJson(reader, License::class.java)
}
