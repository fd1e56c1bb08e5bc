/*
 * Orders SubmapTransform values from highest score to lowest by swapping compareValues arguments.
 */
package jp.dordenex.methings.device

class MergeSubmapScoreDescending1 : Comparator<MiniSlamEngine.SubmapTransform> {
  override fun compare(a: MiniSlamEngine.SubmapTransform, b: MiniSlamEngine.SubmapTransform): Int {
    return compareValues(b.score, a.score)
  }
}
