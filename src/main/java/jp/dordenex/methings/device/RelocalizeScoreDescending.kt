/*
 * Descending-score order for ScanMatchCandidate; a stable sort keeps tied candidates in input
 * order.
 * Orders ScanMatchCandidate values from highest score to lowest by swapping compareValues
 * arguments.
 * Sorts ScanMatchCandidate entries by descending score, with equal scores comparing as zero.
 */
package jp.dordenex.methings.device

class RelocalizeScoreDescending : Comparator<MiniSlamEngine.ScanMatchCandidate> {
  override fun compare(a: MiniSlamEngine.ScanMatchCandidate, b: MiniSlamEngine.ScanMatchCandidate): Int =
    compareValues(b.score, a.score)
  }
