// Stand-in for the host platform's inspection options: a pane of checkboxes and a controller that sets them.
package com.intellij.codeInspection.options

class OptCheckbox(val bindId: String, val label: String)

class OptPane(val components: List<OptCheckbox>) {
  companion object {
    @JvmStatic
    fun pane(vararg components: OptCheckbox) = OptPane(components.toList())

    @JvmStatic
    fun checkbox(bindId: String, label: String) = OptCheckbox(bindId, label)
  }
}

class OptionController private constructor(private val setter: (String, Any?) -> Unit) {
  /** Sets the option, then runs the handlers registered for it with [onValueSet]. */
  fun setOption(bindId: String, value: Any?) = setter(bindId, value)

  fun onValueSet(bindId: String, handler: (Any?) -> Unit) =
    OptionController { id, value -> setter(id, value); if (id == bindId) handler(value) }

  companion object {
    /** Options are the public fields of [owner]. */
    @JvmStatic
    fun fieldsOf(owner: Any) = OptionController { id, value -> owner.javaClass.getField(id).set(owner, value) }
  }
}
