package xjava.display;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Locale;

import javax.swing.JPanel;

/**
 * A plot window: series of points as lines or as dots, with axes, tick values, unit names and
 * an optional grid. Set the public fields, then call plotVals(X, Y).
 */
public class xPlot extends JPanel {

 /** names of the x and y axis */
 public String unitX = "", unitY = "";

 /** series names for a legend (null: no legend) */
 public String[] labels = null;

 /** where the legend goes: -1 none, else in the top right corner of the plot */
 public int labPos = -1;

 /** draw grid lines at the tick values */
 public boolean doGrid = false;

 /** true: every point a filled dot; false: every series a line through its points */
 public boolean plotBullets = false;

 /** the window */
 public xPlotFrame frame;

 private double[][] X, Y;

 private static final int LEFT = 70, RIGHT = 40, TOP = 30, BOTTOM = 50, TICKS = 10;

 public xPlot(String title) {
  frame = new xPlotFrame(title);
  frame.setSize(600, 600);
  frame.setContentPane(this);
 }

 /**
  * Plots column j of X and Y as series j (its points are the rows) and shows the window.
 */
 public void plotVals(double[][] X, double[][] Y) {
  this.X = X;
  this.Y = Y;
  frame.setVisible(true);
  frame.repaint();
 }

 protected void paintComponent(Graphics graphics) {
  super.paintComponent(graphics);
  if( X == null ) return;
  Graphics2D g = (Graphics2D)graphics;
  int w = getWidth(), h = getHeight();
  g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
  // common range of all values
  double[] rx = range(X), ry = range(Y);
  int pw = w-LEFT-RIGHT, ph = h-TOP-BOTTOM;
  g.setColor(Color.BLACK);
  for( int t = 0; t <= TICKS; t++ ) {
   int px = LEFT+pw*t/TICKS, py = TOP+ph-ph*t/TICKS;
   if( doGrid ) {
    g.setColor(Color.LIGHT_GRAY);
    g.drawLine(px, TOP, px, TOP+ph);
    g.drawLine(LEFT, py, LEFT+pw, py);
    g.setColor(Color.BLACK);
   }
   g.drawLine(px, TOP+ph, px, TOP+ph+4);
   g.drawLine(LEFT-4, py, LEFT, py);
   String sx = tick(rx[0]+(rx[1]-rx[0])*t/TICKS), sy = tick(ry[0]+(ry[1]-ry[0])*t/TICKS);
   g.drawString(sx, px-g.getFontMetrics().stringWidth(sx)/2, TOP+ph+18);
   g.drawString(sy, LEFT-6-g.getFontMetrics().stringWidth(sy), py+5);
  }
  g.drawRect(LEFT, TOP, pw, ph);
  g.drawString(unitX, LEFT+pw/2-g.getFontMetrics().stringWidth(unitX)/2, h-12);
  g.drawString(unitY, 8, TOP-10);
  int series = X[0].length, thick = frame.thick;
  g.setStroke(new BasicStroke(thick));
  for( int j = 0; j < series; j++ ) {
   g.setColor(Color.getHSBColor((float)j/series, 1f, 0.8f));
   boolean connect = false; // a line goes on from the last finite point
   for( int i = 0, lastX = 0, lastY = 0; i < X.length; i++ ) {
    if( !Double.isFinite(X[i][j]) || !Double.isFinite(Y[i][j]) ) { connect = false; continue; }
    int px = LEFT+(int)Math.round(pw*(X[i][j]-rx[0])/(rx[1]-rx[0]));
    int py = TOP+ph-(int)Math.round(ph*(Y[i][j]-ry[0])/(ry[1]-ry[0]));
    if( plotBullets )
     g.fillOval(px-thick/2, py-thick/2, thick, thick);
    else if( connect )
     g.drawLine(lastX, lastY, px, py);
    lastX = px; lastY = py; connect = true;
   }
   if( labels != null && labPos >= 0 && j < labels.length )
    g.drawString(labels[j], LEFT+pw-10-g.getFontMetrics().stringWidth(labels[j]), TOP+20+16*j);
  }
 }

 /** @return { min, max } of the finite values; an empty or flat range is widened */
 private static double[] range(double[][] v) {
  double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
  for( double[] row : v )
   for( double x : row )
    if( Double.isFinite(x) ) { min = Math.min(min, x); max = Math.max(max, x); }
  if( min > max ) { min = 0; max = 1; }
  if( min == max ) { min -= 1; max += 1; }
  return new double[] { min, max };
 }

 private static String tick(double v) {
  return String.format(Locale.ROOT, "%.4g", v);
 }
}
