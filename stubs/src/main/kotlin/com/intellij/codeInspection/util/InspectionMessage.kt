// Stand-in for the host platform's marker of inspection message texts.
package com.intellij.codeInspection.util

@Retention(AnnotationRetention.BINARY)
annotation class InspectionMessage
