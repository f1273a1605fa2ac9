// Stand-in for Expo's runtime (expo-modules-core), which loads this module in the app: not
// Expo's code, only what WakeWordModule calls, and a way for a host to run it.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  /** Set by the host before it runs the definition's OnCreate. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  /** Hands the event to the host (Expo passes it on to the app's JavaScript listeners). */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.sendEvent(name, body)
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

/** What a module defines; a host runs OnCreate and OnDestroy and calls functions by name. */
class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val onCreate: () -> Unit,
  val onDestroy: () -> Unit,
  private val functions: Map<String, (List<Any?>) -> Any?>,
) {
  /** Calls a defined function with its arguments; an AsyncFunction takes the host's Promise. */
  fun call(function: String, vararg args: Any?): Any? =
    (functions[function] ?: throw IllegalArgumentException("no function $function"))(args.toList())
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableListOf<String>()
  private var onCreate: () -> Unit = {}
  private var onDestroy: () -> Unit = {}
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) { events += names }
  fun OnCreate(body: () -> Unit) { onCreate = body }
  fun OnDestroy(body: () -> Unit) { onDestroy = body }

  // Not generic, so that a lambda without parameters picks this one.
  @JvmName("Function0")
  fun Function(name: String, body: () -> Any?) { functions[name] = { body() } }
  /**
   * Here arguments are cast unchecked and never converted, unlike Expo, which converts each
   * JavaScript argument to the declared parameter type.
   */
  @JvmName("Function1")
  fun <R, P0> Function(name: String, body: (P0) -> R) { functions[name] = { a -> body(a[0] as P0) } }
  @JvmName("Function2")
  fun <R, P0, P1> Function(name: String, body: (P0, P1) -> R) {
    functions[name] = { a -> body(a[0] as P0, a[1] as P1) }
  }
  @JvmName("Function3")
  fun <R, P0, P1, P2> Function(name: String, body: (P0, P1, P2) -> R) {
    functions[name] = { a -> body(a[0] as P0, a[1] as P1, a[2] as P2) }
  }
  @JvmName("Function4")
  fun <R, P0, P1, P2, P3> Function(name: String, body: (P0, P1, P2, P3) -> R) {
    functions[name] = { a -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3) }
  }

  /**
   * This stub takes only a Promise-taking body. Expo's AsyncFunction also accepts a body with
   * arguments that returns its result.
   */
  fun AsyncFunction(name: String, body: (Promise) -> Unit) {
    functions[name] = { a -> body(a[0] as Promise) }
  }

  fun build() = ModuleDefinitionData(name, events.toList(), onCreate, onDestroy, functions.toMap())
}
