/*
 * Checks xBenchmarkedKMeansF on the four groups of Groups, and that the transposed variant gives
 * the same clusters.
 */
package xjava.cluster;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class KMeansTest {

 @Test
 void fourGroupsGiveFourClustersTheSameForTheSameSeed() {
  float[][] pts = Groups.pointsF();
  int[][] members = members(new xBenchmarkedKMeansF(pts, 4, 100, 0L));
  int[][] sorted = members.clone();
  // Sorting a copy by each cluster's first member puts the clusters in group order, since the
  // groups come in index order; each must then hold exactly its group's consecutive indexes.
  Arrays.sort(sorted, (a, b) -> Integer.compare(a[0], b[0]));
  for( int i = 0, g = 0; g < 4; g++ ) {
   assertEquals(Groups.SIZES[g], sorted[g].length);
   for( int n = 0; n < Groups.SIZES[g]; n++ ) assertEquals(i++, sorted[g][n]);
  }
  // A run with the same seed, and the Rev class on the transposed data, must give the same
  // clusters in the same order.
  assertArrayEquals(members, members(new xBenchmarkedKMeansF(pts, 4, 100, 0L)));
  assertArrayEquals(members, members(new xBenchmarkedKMeansRevF(xnExpectationMaximizationF.transpose(pts), 4, 100, 0L)));
 }

 static int[][] members(KMeansF kmeans) {
  kmeans.run();
  ClusterF[] cls = kmeans.getClusters();
  int[][] members = new int[cls.length][];
  for( int c = 0; c < cls.length; c++ ) members[c] = cls[c].getMemberIndexes();
  return members;
 }
}
