/*
 * Sets up JSON handling: a shared pretty-printing Gson that leaves HTML characters unescaped, and
 * a generic reader that loads a file into a typed value.
 */
@file:JvmName("JsonKt")

package com.intellij.dependencyAnalysis.core.export

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.io.FileReader
import java.io.Reader

internal val gson = GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create()

internal inline fun <reified T> fromJson(file: java.io.File): T {
    val reader: Reader = FileReader(file)
    // Reified T lets the anonymous TypeToken keep generic arguments such as List element types,
    // and use closes the reader even when parsing throws.
    return reader.use { Gson().fromJson(it, object : TypeToken<T>() {}.type) }
}
