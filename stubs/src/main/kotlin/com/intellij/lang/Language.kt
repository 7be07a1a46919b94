// Stand-in for the host platform's language descriptor.
package com.intellij.lang

abstract class Language
