// Stand-in for Koin 1.0.x org.koin.error: the failures of the container.
package org.koin.error

/** Nothing is registered for the requested type (and name). */
class NoBeanDefFoundException(message: String) : RuntimeException(message)

/** The request matches several definitions, or a definition needs itself. */
class DependencyResolutionException(message: String) : RuntimeException(message)

/** The same type and name is declared twice. */
class BeanOverrideException(message: String) : RuntimeException(message)

/** A definition reads a parameter the request did not pass. */
class NoParameterFoundException(message: String) : RuntimeException(message)
