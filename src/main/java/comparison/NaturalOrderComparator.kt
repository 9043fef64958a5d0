package comparison

/**
 * [Comparator] for objects defining the natural order.
 * @see Comparable
 */
internal object NaturalOrderComparator: Comparator<Comparable<Any>> {
  /**
   * Compares two [Comparable] objects.
   * @param a Object to compare with b
   * @param b Object to compare with a
   * @return `a < b` returns negative int, `a == b` returns 0 and `a > b` returns positive int.
   */
  override fun compare(a: Comparable<Any>,
                       b: Comparable<Any>) =
    a.compareTo(b)

  /**
   * Returns a comparator that imposes the reverse ordering of this comparator.
   * @return A comparator that imposes the reverse ordering of this comparator.
   */
  override fun reversed(): Comparator<Comparable<Any>> =
    ReverseOrderComparator
}
