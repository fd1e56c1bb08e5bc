/*
 * Orders keyframe pairs newest first by the keyframe's timestampMs, ignoring the Double in each
 * pair.
 */
package jp.dordenex.methings.device

class QueryPhotosTimestampDescending : Comparator<Pair<MiniSlamEngine.SpatialPhotoKeyframe, Double>> {
  override fun compare(
    a: Pair<MiniSlamEngine.SpatialPhotoKeyframe, Double>,
    b: Pair<MiniSlamEngine.SpatialPhotoKeyframe, Double>,
  ): Int = compareValues(b.first.timestampMs, a.first.timestampMs)
}
