// Stand-in for Koin 1.0.x org.koin.core.scope.Scope. The project only passes it (or null) along with
// a request; this container keeps every instance in one global space, so a scope changes nothing.
package org.koin.core.scope

class Scope(val id: String)
