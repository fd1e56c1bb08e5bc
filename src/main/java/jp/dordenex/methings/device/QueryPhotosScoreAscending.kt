/*
 * Sorts pairs by their Double second value, lowest score first.
 */
package jp.dordenex.methings.device

class QueryPhotosScoreAscending : Comparator<Pair<*, Double>> {
  override fun compare(a: Pair<*, Double>, b: Pair<*, Double>): Int = compareValues(a.second, b.second)
}
