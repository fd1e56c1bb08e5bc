/*
 * Sorts pairs by their Double second value, highest first.
 */
package jp.dordenex.methings.device

class SuggestFrontierScoreDescending : Comparator<Pair<*, Double>> {
  override fun compare(a: Pair<*, Double>, b: Pair<*, Double>): Int = compareValues(b.second, a.second)
}
