/*
 * Runs the main and plot methods of both EM classes and checks the printed results and the opened
 * plot window. closeWindows disposes every frame after each test, so plotWindow only finds the
 * window of the running test. Output is captured through Groups.output, and the plotted data is
 * read back from xPlot's private X field by reflection.
 */
package xjava.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import xjava.display.xPlot;

/** The demos and the plots; they open windows, so they need a display (Xvfb). */
class DemoTest {

 @AfterEach
 void closeWindows() {
  for( Frame f : Frame.getFrames() ) f.dispose();
 }

 /** the groups of Tables/xPoints2.txt (1-D) and Tables/xPoints1.txt (2-D): weight, mean x, mean y */
 static final double[][][] TABLE_GROUPS = {
  { {0.25, 15}, {0.35, 40}, {0.2, 65}, {0.2, 88} },
  { {0.2, 20, 150}, {0.3, 75, 400}, {0.25, 35, 650}, {0.25, 60, 860} } };

 @ParameterizedTest
 @CsvSource({ "false, 1", "true, 1", "false, 2", "true, 2" })
 void demoClustersTheTableAndShowsIt(boolean rev, int dims) {
  // main gets the dimension count, 1 or 2, as its only argument.
  String[] args = { String.valueOf(dims) };
  String out = Groups.output(() -> {
   if( rev ) xnExpectationMaximizatRevF.main(args); else xnExpectationMaximizationF.main(args);
  });
  assertTrue(out.contains("Iteration  0: LL"), out);
  // Only the text after run: is searched, which skips the start values printed before it; each
  // match gives one cluster's weight and its mean values up to var.
  Matcher m = Pattern.compile("Weight = +(\\S+) mue = +([^v]+) var").matcher(out.substring(out.indexOf("run:")));
  List<double[]> found = new ArrayList<double[]>();
  while( m.find() ) {
   // The mean values are split at commas, so row holds the weight followed by one value per
   // dimension.
   String[] mue = m.group(2).trim().split(", *");
   double[] row = new double[1+mue.length];
   row[0] = Double.parseDouble(m.group(1));
   for( int j = 0; j < mue.length; j++ ) row[1+j] = Double.parseDouble(mue[j]);
   found.add(row);
  }
  assertEquals(4, found.size(), out);
  // Sorting by the last mean coordinate (index dims: x for 1-D, y for 2-D) lines the clusters up
  // with TABLE_GROUPS, whose groups rise in that coordinate.
  found.sort((a, b) -> Double.compare(a[dims], b[dims]));
  double sum = 0;
  for( int g = 0; g < 4; g++ ) {
   double[] want = TABLE_GROUPS[dims-1][g], got = found.get(g);
   assertEquals(want[0], got[0], 0.02);
   // The y mean of 2-D data is allowed 10, the x means 1.5.
   for( int j = 1; j <= dims; j++ ) assertEquals(want[j], got[j], j == 2 ? 10 : 1.5);
   sum += got[0];
  }
  assertEquals(1, sum, 1e-3);
  assertTrue(plotWindow().isVisible());
 }

 /** the histogram's x values run from the data's minimum towards its maximum (they ran to min + max) */
 @ParameterizedTest
 @ValueSource(booleans = { false, true })
 void histogramSpansTheData(boolean rev) throws ReflectiveOperationException {
  // One-dimensional points, taken in turn from two groups around 52 and 58.
  Random r = new Random(11);
  float[][] pts = new float[400][];
  for( int i = 0; i < pts.length; i++ ) pts[i] = new float[] { (float)(i%2 == 0 ? 52+r.nextGaussian() : 58+r.nextGaussian()) };
  Groups.Em em = new Groups.Em(rev, pts, 2).set("normValue", 0f).set("doLog", 0).cluster();
  float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
  for( float[] p : pts ) { min = Math.min(min, p[0]); max = Math.max(max, p[0]); }
  // With 16 as the argument, series 1 is expected at x = min + (max - min)*i/16, which is checked
  // at i = 0 and i = 15.
  if( rev ) ((xnExpectationMaximizatRevF)em.em).plotVals1D(16); else ((xnExpectationMaximizationF)em.em).plotVals1D(16);
  // X is private, so it is read by reflection from the content pane, which the xPlot constructor
  // sets to the plot itself.
  Field x = xPlot.class.getDeclaredField("X");
  x.setAccessible(true);
  double[][] X = (double[][])x.get(plotWindow().getContentPane());
  assertEquals(min, X[0][1], 1e-4);
  assertEquals(min+(max-min)*15/16, X[15][1], 1e-3);
 }

 /** the 2-D plot leaves the clustered data as it was (it subtracted each point's sum from its x) */
 @ParameterizedTest
 @ValueSource(booleans = { false, true })
 void pointPlotKeepsTheData(boolean rev) {
  Groups.Em em = new Groups.Em(rev, Groups.pointsF(), 4).set("doLog", 0).cluster();
  float[][] vals = em.get("vals"), before = new float[vals.length][];
  // Each row is cloned, because cloning only the outer array would share its rows with vals.
  for( int i = 0; i < vals.length; i++ ) before[i] = vals[i].clone();
  if( rev ) ((xnExpectationMaximizatRevF)em.em).plotVals2D(); else ((xnExpectationMaximizationF)em.em).plotVals2D();
  assertTrue(plotWindow().isVisible());
  assertTrue(java.util.Arrays.deepEquals(before, vals));
 }

 /**
  * Returns the visible frame titled EM clustering as an xPlotFrame, and fails the test when none
  * is open.
  */
 static xjava.display.xPlotFrame plotWindow() {
  for( Frame f : Frame.getFrames() )
   if( f.isVisible() && f.getTitle().equals("EM clustering") ) return (xjava.display.xPlotFrame)f;
  throw new AssertionError("no window \"EM clustering\"");
 }
}
