/*
 * Sorts SubmapTransform entries by descending score, with equal scores comparing as zero.
 */
package jp.dordenex.methings.device

class MergeSubmapScoreDescending2 : Comparator<MiniSlamEngine.SubmapTransform> {
  override fun compare(a: MiniSlamEngine.SubmapTransform, b: MiniSlamEngine.SubmapTransform): Int {
    return compareValues(b.score, a.score)
  }
}
