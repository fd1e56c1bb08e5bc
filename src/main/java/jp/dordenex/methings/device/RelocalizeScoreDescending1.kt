/*
 * Orders ScanMatchCandidate values from highest score to lowest by swapping compareValues
 * arguments.
 */
package jp.dordenex.methings.device

class RelocalizeScoreDescending1 : Comparator<MiniSlamEngine.ScanMatchCandidate> {
  override fun compare(a: MiniSlamEngine.ScanMatchCandidate, b: MiniSlamEngine.ScanMatchCandidate): Int =
    compareValues(b.score, a.score)
  }
