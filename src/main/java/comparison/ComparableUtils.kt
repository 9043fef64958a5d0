package comparison

/**
 * A sorting comparison method that returns a result such that`null`value are less than non-`null` values.
 * The result of comparing two non-`null` values is the result of applying a default natural [Comparable] comparison.
 */
open class ComparableUtils {
  /**
   * Both null or the same reference compare as 0 before any null check; otherwise null sorts
   * first, e.g. compareNullsFirst(null, 3) is -1. naturalOrder shares one comparator object for
   * every T.
   */
  companion object {
    /**
     * Compares two nullable [Comparable] objects with `null` values first.
     * Natural comparison method is used for comparison.
     * @param a Object to compare with b
     * @param b Object to compare with a
     * @return `a < b` returns negative int, `a == b` returns 0 and `a > b` returns positive int.
     */
    @JvmStatic
    fun <T: Comparable<*>> compareNullsFirst(a: T?, b: T?): Int =
      if (a=== b) 0
      else if (a == null) -1
      else if (b == null) 1
      else (a as Comparable<Any>).compareTo(b)

    /**
     * Returns a [Comparator] that imposes the naturalorder of [Comparable] objects.
     * @return A instance of [Comparator] with the natural order.
     */
    @JvmStatic
    fun <T: Comparable<T>> naturalOrder() =
      NaturalOrderComparator as Comparator<T>
  }
}
