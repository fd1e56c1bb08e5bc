/*
 * Descending-score order for ScanMatchCandidate; a stable sort keeps tied candidates in input
 * order.
 */
package jp.dordenex.methings.device

class RelocalizeScoreDescending3 : Comparator<MiniSlamEngine.ScanMatchCandidate> {
  override fun compare(a: MiniSlamEngine.ScanMatchCandidate, b: MiniSlamEngine.ScanMatchCandidate): Int =
    compareValues(b.score, a.score)
  }
