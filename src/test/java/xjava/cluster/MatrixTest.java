/*
 * Checks the static matrix and data helpers of both EM classes against small hand-worked cases,
 * calling each helper of both classes on the same input (transposed for covar of the Rev class).
 */
package xjava.cluster;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** The static helpers of both classes, against values worked out by hand. */
class MatrixTest {

 static final float E = 1e-5f;

 @Test
 void invertNeedsPivotingAndRefusesSingularMatrices() {
  // The 0 at the top left needs a row swap; det = 0*4 - 2*3 = -6, and (1/-6)*{{4,-2},{-3,0}} gives
  // the inverse below.
  float[][] m = { {0, 2}, {3, 4} };
  float[][] inverse = { {-2/3f, 1/3f}, {0.5f, 0} };
  assertMatrix(inverse, xnExpectationMaximizationF.invert(m));
  assertMatrix(inverse, xnExpectationMaximizatRevF.invert(m));
  // The second row is twice the first, so the determinant is 0.
  float[][] singular = { {1, 2}, {2, 4} };
  assertThrows(IllegalArgumentException.class, () -> xnExpectationMaximizationF.invert(singular));
  assertThrows(IllegalArgumentException.class, () -> xnExpectationMaximizatRevF.invert(singular));
 }

 @Test
 void determinantExpandsAlongTheFirstColumn() {
  // Along the first column: 2*(0*5 - 3*4) + 1*(1*3 - 0*0) = -24 + 3 = -21.
  float[][] m = { {2, 1, 0}, {0, 0, 3}, {1, 4, 5} };
  assertEquals(-21, xnExpectationMaximizationF.determinant(m), E);
  assertEquals(-21, xnExpectationMaximizatRevF.determinant(m), E);
 }

 @Test
 void covarIsTheSampleOrTheWeightedCovariance() {
  // rev holds the same two points as columns.
  float[][] pts = { {1, 2}, {3, 6} }, rev = { {1, 3}, {2, 6} };
  float[] w = { 1, 3 };
  for( Object[] c : new Object[][] { xnExpectationMaximizationF.covar(pts), xnExpectationMaximizatRevF.covar(rev) } ) {
   // The mean is {2,4}, and with n - 1 = 1 as divisor the deviations (-1,-2) and (1,2) give
   // {{2,4},{4,8}}.
   assertArrayEquals(new float[] {2, 4}, (float[])c[0], E);
   assertMatrix(new float[][] { {2, 4}, {4, 8} }, (float[][])c[1]);
  }
  for( Object[] c : new Object[][] { xnExpectationMaximizationF.covar(pts, w), xnExpectationMaximizatRevF.covar(rev, w) } ) {
   // Weights 1 and 3 give means 10/4 = 2.5 and 20/4 = 5; for xx, 1*2.25 + 3*0.25 = 3, divided by
   // the weight sum 4, gives 0.75; c[2] must be that sum.
   assertArrayEquals(new float[] {2.5f, 5}, (float[])c[0], E);
   assertMatrix(new float[][] { {0.75f, 1.5f}, {1.5f, 3} }, (float[][])c[1]);
   assertEquals(4f, (Float)c[2], E);
  }
 }

 @Test
 void clind2clustindListsTheMembersOfEachCluster() {
  // -1: a point in no cluster (all its posteriors NaN); it threw before
  int[][] want = { {1}, {}, {0, 3} };
  // Cluster 1 gets an empty array, and there are three entries, one more than the highest index,
  // 2.
  assertArrayEquals(want, xnExpectationMaximizationF.clind2clustind(new int[] {2, 0, -1, 2}));
  assertArrayEquals(want, xnExpectationMaximizatRevF.clind2clustind(new int[] {2, 0, -1, 2}));
 }

 @Test
 void normalizeUsesOneMinimumAndMaximumForAllDimensions() {
  // One minimum 2 and maximum 6 over all entries map each v to (v - 2)/4, so 4 gives 0.5 and 3
  // gives 0.25.
  float[][] vals = { {2, 4}, {6, 3} };
  for( Object[] n : new Object[][] { xnExpectationMaximizationF.normalize(vals, 1f), xnExpectationMaximizatRevF.normalize(vals, 1f) } ) {
   assertArrayEquals(new float[] {2, 6}, (float[])n[0]);
   assertMatrix(new float[][] { {0, 0.5f}, {1, 0.25f} }, (float[][])n[1]);
  }
 }

 static void assertMatrix(float[][] want, float[][] got) {
  assertEquals(want.length, got.length);
  for( int i = 0; i < want.length; i++ ) assertArrayEquals(want[i], got[i], E);
 }
}
