package comparison

/**
 * [Comparator] for objects defining the reverse natural order.
 * @see Comparable
 */
internal object ReverseOrderComparator: Comparator<Comparable<Any>> {
  /**
   * Compares two [Comparable] objects.
   * @param a Object to compare with b
   * @param b Object to compare with a
   * @return `b < a` returns negative int, `b == a` returns 0 and `b > a` returns positive int.
   */
  override fun compare(a: Comparable<Any>, b: Comparable<Any>) =
    b.compareTo(a)

  /**
   * Returns a comparator that imposes the reverse ordering of this comparator.
   * @return A comparator that imposes the reverse ordering of this comparator.
   */
  override fun reversed(): Comparator<Comparable<Any>> =
    NaturalOrderComparator
}
