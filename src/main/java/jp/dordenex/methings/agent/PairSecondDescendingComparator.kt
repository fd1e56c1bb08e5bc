package jp.dordenex.methings.agent

// Orders pairs by their second value, highest first, as visual relocalization ranks keyframes by score.
class PairSecondDescendingComparator<A> : Comparator<Pair<A, Double>> {
    override fun compare(a: Pair<A, Double>, b: Pair<A, Double>): Int = compareValues(b.second, a.second)
}
