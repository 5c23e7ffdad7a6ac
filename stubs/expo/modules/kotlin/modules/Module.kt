// Stand-ins for expo-modules-core's AppContext, Module and ModuleDefinition.
package expo.modules.kotlin.modules

class AppContext(var reactContext: android.content.Context?)

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinition
}

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
    val functions = HashMap<String, (List<Any?>) -> Any?>()

    init {
        block()
    }

    /**
     * Name ignores its argument here; expo-modules-core uses it as the module's name in
     * JavaScript.
     */
    fun Name(name: String) {}

    fun Function(name: String, body: () -> Any?) {
        functions[name] = { body() }
    }

    @Suppress("UNCHECKED_CAST")
    fun <A, B, C> Function(name: String, body: (A, B, C) -> Any?) {
        // Arguments are cast unchecked, with no count check; expo-modules-core checks and converts
        // them first.
        functions[name] = { body(it[0] as A, it[1] as B, it[2] as C) }
    }
}
