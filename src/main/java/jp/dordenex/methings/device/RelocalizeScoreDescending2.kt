/*
 * Sorts ScanMatchCandidate entries by descending score, with equal scores comparing as zero.
 */
package jp.dordenex.methings.device

class RelocalizeScoreDescending2 : Comparator<MiniSlamEngine.ScanMatchCandidate> {
  override fun compare(a: MiniSlamEngine.ScanMatchCandidate, b: MiniSlamEngine.ScanMatchCandidate): Int =
    compareValues(b.score, a.score)
  }
