package xjava.cluster;

import java.util.Arrays;

/**
 * Plain k-means (Lloyd) on data [points][dims]. The start centres are k distinct data points
 * drawn from randomSeed; then each point goes to its nearest centre (squared Euclidean
 * distance) and each centre moves to its members' mean, until no point changes its cluster or
 * maxIterations passes are done.
 */
public class xBenchmarkedKMeansF implements KMeansF {

 private final float[][] vals;
 private final int k;
 private final int maxIterations;
 private final long randomSeed;
 private ClusterF[] clusters;

 public xBenchmarkedKMeansF(float[][] vals, int k, int maxIterations, long randomSeed) {
  this.vals = vals;
  this.k = k;
  this.maxIterations = maxIterations;
  this.randomSeed = randomSeed;
 }

 public void run() {
  int pp = vals.length;
  int mm = vals[0].length;
  float[][] centres = new float[k][];
  int[] start = xnExpectationMaximizationF.uniqueVals(k, pp, randomSeed);
  for( int i = 0; i < k; i++ )
   centres[i] = vals[start[i]].clone();
  int[] clind = new int[pp];
  Arrays.fill(clind, -1);
  boolean changed = true;
  for( int iter = 0; changed && iter < maxIterations; iter++ ) {
   // assignment: nearest centre, the lowest index on a tie
   changed = false;
   for( int i = 0; i < pp; i++ ) {
    int best = 0;
    double dmin = Double.MAX_VALUE;
    for( int c = 0; c < k; c++ ) {
     double dd = 0;
     for( int j = 0; j < mm; j++ )
      dd += (vals[i][j]-centres[c][j])*(vals[i][j]-centres[c][j]);
     if( dd < dmin ) { dmin = dd; best = c; }
    }
    if( clind[i] != best ) { clind[i] = best; changed = true; }
   }
   // update: each centre moves to its members' mean; a centre without members stays
   double[][] sums = new double[k][mm];
   int[] count = new int[k];
   for( int i = 0; i < pp; i++ ) {
    count[clind[i]]++;
    for( int j = 0; j < mm; j++ )
     sums[clind[i]][j] += vals[i][j];
   }
   for( int c = 0; c < k; c++ )
    if( count[c] > 0 )
     for( int j = 0; j < mm; j++ )
      centres[c][j] = (float)(sums[c][j]/count[c]);
  }
  // clusters above the highest index in use get no members
  int[][] byCluster = xnExpectationMaximizationF.clind2clustind(clind);
  clusters = new ClusterF[k];
  for( int c = 0; c < k; c++ )
   clusters[c] = new ClusterF(c < byCluster.length ? byCluster[c] : new int[0]);
 }

 public ClusterF[] getClusters() {
  return clusters;
 }
}
