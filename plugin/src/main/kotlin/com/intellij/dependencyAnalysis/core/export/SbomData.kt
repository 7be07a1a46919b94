package com.intellij.dependencyAnalysis.core.export

import com.google.gson.annotations.SerializedName

data class SbomData(
  @SerializedName("name") val dependencyName: String,
  val version: String,
  @SerializedName("homepage_url") val homepageUrl: String,
  @Transient val copyright: String?,
  val licenses: List<ShortLicense>
)
