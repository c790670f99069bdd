/*
 * Runs the EM clustering of both classes on the four fixed groups of Groups and checks what comes
 * back. Every test covers both layouts: data [points][dims] goes to xnExpectationMaximizationF and
 * the transposed data to xnExpectationMaximizatRevF. Static cluster calls are checked through
 * their result array. Instances are checked through their public fields, which Groups.Em reads by
 * name. Printed output is captured by Groups.output, which swaps the ps stream of both classes, so
 * that log lines can be searched for.
 */
package xjava.cluster;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The EM runs of both classes: rev false is xnExpectationMaximizationF, true xnExpectationMaximizatRevF. */
class ClusteringTest {

 /**
  * Start means 2 off each group centre of Groups.CENTRES in both coordinates, so a run only passes
  * the 0.5 tolerance of assertGroups if it moves the means towards the centres.
  */
 static final double[][] START = { {12, 12}, {12, 38}, {38, 12}, {38, 38} };

 @ParameterizedTest
 @ValueSource(booleans = { false, true })
 void staticClusterFindsTheGroupsInResultOrder(boolean rev) {
  double[][] pts = Groups.points();
  // Both classes get the same remaining arguments; only the data layout differs.
  Object[] res = rev
   ? xnExpectationMaximizatRevF.cluster(transpose(pts), 4, 1.0, null, 1024, 0L, 1024, 1e-9, 0)
   : xnExpectationMaximizationF.cluster(pts, 4, 1.0, null, 1024, 0L, 1024, 1e-9, 0);
  // The test reads entry 0 as each point's cluster index, 1 as a float table of 200 by 4 (4 by 200
  // for Rev), 2 as the means, 3 as four matrices, 4 as the weights and 5 as a positive Integer.
  assertEquals(6, res.length);
  float[][] ppps = (float[][])res[1];
  assertEquals(rev ? 4 : Groups.COUNT, ppps.length);
  assertEquals(rev ? Groups.COUNT : 4, ppps[0].length);
  assertEquals(4, ((float[][][])res[3]).length);
  Groups.assertGroups((int[])res[0], (float[][])res[2], (float[])res[4]);
  assertTrue((Integer)res[5] > 0);
 }

 /** given means with k-means off, also without normalization (F's rescaling read a null minmax) */
 @ParameterizedTest
 @ValueSource(floats = { 1f, 0f })
 void instanceStartsFromGivenMeans(float normValue) {
  for( boolean rev : new boolean[] { false, true } ) {
   // The chained set calls write public fields before cluster() runs, so they must come before it
   // in the chain.
   Groups.Em em = new Groups.Em(rev, Groups.pointsF(), 4).set("doKmeansMaxIter", 0).set("doLog", 0)
    .set("normValue", normValue).set("initmeans", xnExpectationMaximizationF.double2float(START)).cluster();
   Groups.assertGroups(em.get("clind"), em.get("mues"), em.get("weights"));
   int[] clind = em.get("clind");
   int[][] clustInd = em.get("clustInd");
   // clustInd has to agree with clind: every index listed under cluster c must have c as its
   // cluster index.
   for( int c = 0; c < clustInd.length; c++ )
    for( int i : clustInd[c] ) assertEquals(c, clind[i]);
  }
 }

 @ParameterizedTest
 @ValueSource(booleans = { false, true })
 void instanceStartsFromRandomPoints(boolean rev) {
  // seed 3 draws one start point from each group
  Groups.Em em = new Groups.Em(rev, Groups.pointsF(), 4).set("doKmeansMaxIter", 0).set("doLog", 0)
   .set("randomSeed", 3L).cluster();
  Groups.assertGroups(em.get("clind"), em.get("mues"), em.get("weights"));
 }

 @ParameterizedTest
 @ValueSource(booleans = { false, true })
 void threadedEStepGivesTheSameClusters(boolean rev) {
  // All three runs get the same data; only the last argument, the thread count 1, 2 or 0, differs.
  double[][] pts = rev ? transpose(Groups.points()) : Groups.points();
  int[][] clind = new int[3][];
  int[] threads = { 1, 2, 0 };
  for( int t = 0; t < 3; t++ )
   clind[t] = (int[])(rev
    ? xnExpectationMaximizatRevF.cluster(pts, 4, 1.0, null, 1024, 0L, 1024, 1e-9, 0, threads[t])
    : xnExpectationMaximizationF.cluster(pts, 4, 1.0, null, 1024, 0L, 1024, 1e-9, 0, threads[t]))[0];
  // The indexes must match exactly, not only up to a renumbering, so all runs must also number the
  // clusters the same way.
  assertArrayEquals(clind[0], clind[1]);
  assertArrayEquals(clind[0], clind[2]);
 }

 /** logging without normalization used to set minmax to {0,1}, and run() then divided by normValue 0 */
 @ParameterizedTest
 @ValueSource(booleans = { false, true })
 void loggingPrintsTheRunAndKeepsTheResult(boolean rev) {
  // A run without logging gives the reference means, so that the logged run can be compared with
  // it.
  float[][] quiet = new Groups.Em(rev, Groups.pointsF(), 4).set("normValue", 0f).set("doLog", 0).cluster().get("mues");
  Groups.Em logged = new Groups.Em(rev, Groups.pointsF(), 4).set("normValue", 0f).set("doLog", 1000);
  // logged::cluster runs inside output, so the log it prints is captured and can be searched for
  // the four markers.
  String out = Groups.output(logged::cluster);
  for( String line : new String[] { "initialize:", "Iteration  0", "run:", "iterations:" } )
   assertTrue(out.contains(line), line);
  assertArrayEquals(quiet, logged.<float[][]>get("mues"));
  // quiet's means can stand in for the logged ones, since the two arrays were just found equal.
  Groups.assertGroups(logged.get("clind"), quiet, logged.get("weights"));
 }

 @ParameterizedTest
 @ValueSource(booleans = { false, true })
 void copyingVariantsLeaveTheCallersArrays(boolean rev) {
  float[][] vals = rev ? xnExpectationMaximizationF.transpose(Groups.pointsF()) : Groups.pointsF();
  float[][] initmeans = xnExpectationMaximizationF.double2float(START);
  // A second copy built from the same seed, to compare vals with after the run.
  float[][] valsBefore = rev ? xnExpectationMaximizationF.transpose(Groups.pointsF()) : Groups.pointsF();
  Object[] res = rev
   ? xnExpectationMaximizatRevF.clusterRev(vals, 4, 1f, initmeans, 0, 0L, 1024, 1e-9, 0, 1)
   : xnExpectationMaximizationF.cluster(vals, 4, 1f, initmeans, 0, 0L, 1024, 1e-9, 0, 1);
  Groups.assertGroups((int[])res[0], (float[][])res[2], (float[])res[4]);
  // Both input arrays are compared with fresh copies, so neither the data nor the given means may
  // be changed in place.
  assertTrue(Arrays.deepEquals(valsBefore, vals));
  assertTrue(Arrays.deepEquals(xnExpectationMaximizationF.double2float(START), initmeans));
 }

 @ParameterizedTest
 @ValueSource(booleans = { false, true })
 void singularCovarianceEndsTheRun(boolean rev) {
  // Forty points on the line y = 2x, each of 20 positions twice, so the points of any cluster lie
  // on one line and their covariance matrix is singular.
  float[][] line = new float[40][];
  for( int i = 0; i < 40; i++ ) line[i] = new float[] { i%20, 2*(i%20) };
  // on threads too: the exception was lost in the worker thread
  for( int threads : new int[] { 1, 2 } ) {
   Groups.Em em = new Groups.Em(rev, line, 2).set("doLog", 0).set("anzThr", threads);
   // The failure shows only as the printed message; an exception from cluster would fail the test.
   assertTrue(Groups.output(em::cluster).contains("******** sorry, clustering failed... ********"));
  }
 }

 /**
  * Covariances map back by the square of the scale: they came back wrong for data with a minimum
  * other than 0 and NaN where negative, both after run() and in the logged start values.
 */
 @ParameterizedTest
 @ValueSource(booleans = { false, true })
 void covariancesMapBackFromTheNormalizedRange(boolean rev) {
  // With seed 5, x has variance 4, so 50 + x has variance 4, 80 - x + noise has variance 4 + 1 =
  // 5, and the two have covariance -4.
  java.util.Random r = new java.util.Random(5);
  float[][] pts = new float[2000][];
  for( int i = 0; i < pts.length; i++ ) {
   double x = 2*r.nextGaussian();
   pts[i] = new float[] { (float)(50+x), (float)(80-x+r.nextGaussian()) };
  }
  // With one cluster, its covariance is that of all the data.
  Groups.Em em = new Groups.Em(rev, pts, 1).set("doLog", 1000);
  String out = Groups.output(em::cluster);
  float[][] var = em.<float[][][]>get("vars")[0];
  assertEquals(4, var[0][0], 0.4);
  assertEquals(-4, var[0][1], 0.4);
  assertEquals(5, var[1][1], 0.5);
  // Takes the first two values printed after var = following initialize:, which must also be 4 and
  // -4.
  Matcher start = Pattern.compile("initialize:\\s+Weight.*var = *(\\S+), *(\\S+)").matcher(out);
  assertTrue(start.find(), out);
  assertEquals(4, Double.parseDouble(start.group(1)), 0.4);
  assertEquals(-4, Double.parseDouble(start.group(2)), 0.4);
 }

 @ParameterizedTest
 @ValueSource(booleans = { false, true })
 void generatedPointsHaveTheAskedShape(boolean rev) {
  float[][] vals;
  if( rev ) {
   xnExpectationMaximizatRevF em = new xnExpectationMaximizatRevF();
   // The Rev instance keeps its points as [dims][points], so its vals are transposed before the
   // shape is checked.
   em.generateRandomPoints(300, 3, 4, 10f, 1f, false);
   vals = xnExpectationMaximizationF.transpose(em.vals);
  } else {
   xnExpectationMaximizationF em = new xnExpectationMaximizationF();
   em.generateRandomPoints(300, 3, 4, 10f, 1f, false);
   vals = em.vals;
  }
  assertEquals(300, vals.length);
  assertEquals(3, vals[0].length);
 }

 /**
  * Turns [points][dims] into [dims][points]; every row is taken to be as long as the first.
  */
 static double[][] transpose(double[][] pts) {
  double[][] t = new double[pts[0].length][pts.length];
  for( int i = 0; i < pts.length; i++ )
   for( int j = 0; j < pts[i].length; j++ ) t[j][i] = pts[i][j];
  return t;
 }
}
