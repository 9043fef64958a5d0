/*
 * Singleton that returns true whether called with no argument or one.
 */
package e.h.a.b

internal object a : Function0<Boolean>, Function1<Any, Boolean> {
    override fun invoke() = true
    override fun invoke(ignored: Any) = true
}
