/*
 * Descending-score order for SubmapTransform; a stable sort keeps tied entries in input order.
 */
package jp.dordenex.methings.device

class MergeSubmapScoreDescending3 : Comparator<MiniSlamEngine.SubmapTransform> {
  override fun compare(a: MiniSlamEngine.SubmapTransform, b: MiniSlamEngine.SubmapTransform): Int {
    return compareValues(b.score, a.score)
  }
}
