package xjava.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Random;

/**
 * Test data: four separated 2-D groups, in group order; and one EM run through either class.
 */
final class Groups {

 static final double[][] CENTRES = { {10, 10}, {10, 40}, {40, 10}, {40, 40} };
 static final int[] SIZES = { 40, 60, 50, 50 };
 static final int COUNT = 200;

 /** the four groups as [points][dims], standard deviation 1.5, fixed seed */
 static double[][] points() {
  Random r = new Random(7);
  double[][] pts = new double[COUNT][];
  for( int i = 0, g = 0; g < 4; g++ )
   for( int n = 0; n < SIZES[g]; n++ )
    pts[i++] = new double[] { CENTRES[g][0]+1.5*r.nextGaussian(), CENTRES[g][1]+1.5*r.nextGaussian() };
  return pts;
 }

 static float[][] pointsF() {
  return xnExpectationMaximizationF.double2float(points());
 }

 /** asserts that every group is one cluster of its own, with its centre as mean and its share as weight */
 static void assertGroups(int[] clind, float[][] mues, float[] weights) {
  int[] cluster = new int[4];
  for( int i = 0, g = 0; g < 4; g++ ) {
   cluster[g] = clind[i];
   for( int n = 0; n < SIZES[g]; n++ )
    assertEquals(cluster[g], clind[i++], "point " + (i-1) + " of group " + g);
   for( int h = 0; h < g; h++ )
    assertNotEquals(cluster[h], cluster[g], "groups " + h + " and " + g);
   assertEquals(CENTRES[g][0], mues[cluster[g]][0], 0.5);
   assertEquals(CENTRES[g][1], mues[cluster[g]][1], 0.5);
   assertEquals(SIZES[g]/(double)COUNT, weights[cluster[g]], 0.01);
  }
 }

 /** the output of the EM classes while run runs */
 static String output(Runnable run) {
  ByteArrayOutputStream out = new ByteArrayOutputStream();
  PrintStream old = xnExpectationMaximizationF.ps, oldRev = xnExpectationMaximizatRevF.ps;
  xnExpectationMaximizationF.ps = xnExpectationMaximizatRevF.ps = new PrintStream(out, true);
  try {
   run.run();
  } finally {
   xnExpectationMaximizationF.ps = old;
   xnExpectationMaximizatRevF.ps = oldRev;
  }
  return out.toString();
 }

 /**
  * One EM instance of either class, made by a constructor from data [points][dims] (transposed
  * for the Rev class); its public fields are set and read by name.
 */
 static final class Em {
  final Object em;

  Em(boolean rev, float[][] pts, int nn) {
   em = rev ? new xnExpectationMaximizatRevF(xnExpectationMaximizationF.transpose(pts), nn)
            : new xnExpectationMaximizationF(pts, nn);
  }

  Em set(String field, Object value) {
   try {
    em.getClass().getField(field).set(em, value);
   } catch( ReflectiveOperationException e ) {
    throw new AssertionError(e);
   }
   return this;
  }

  @SuppressWarnings("unchecked")
  <T> T get(String field) {
   try {
    Field f = em.getClass().getField(field);
    return (T)f.get(em);
   } catch( ReflectiveOperationException e ) {
    throw new AssertionError(e);
   }
  }

  Em cluster() {
   if( em instanceof xnExpectationMaximizatRevF ) ((xnExpectationMaximizatRevF)em).cluster();
   else ((xnExpectationMaximizationF)em).cluster();
   return this;
  }
 }
}
