// Stand-in for expo-modules-core's Exceptions: the one this module throws.
package expo.modules.kotlin.exception

class Exceptions {
    class ReactContextLost : IllegalStateException("React context lost")
}
