/*
 * Descending-score order for SubmapTransform; a stable sort keeps tied entries in input order.
 * Orders SubmapTransform values from highest score to lowest by swapping compareValues arguments.
 * Sorts SubmapTransform entries by descending score, with equal scores comparing as zero.
 */
package jp.dordenex.methings.device

class MergeSubmapScoreDescending : Comparator<MiniSlamEngine.SubmapTransform> {
  override fun compare(a: MiniSlamEngine.SubmapTransform, b: MiniSlamEngine.SubmapTransform): Int {
    return compareValues(b.score, a.score)
  }
}
