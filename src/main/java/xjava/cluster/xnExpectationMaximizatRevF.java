package xjava.cluster;

import java.io.PrintStream;
import java.util.Random;

import xjava.display.xPlot;
import xjava.file.xTextFileReader;
import xjava.printf.xFormat;
import xjava.printf.xParam;

/**
* Multivariate Expectation Maximization algorithm for 
* clustering any kind of high dimensional data.
 */
public class xnExpectationMaximizatRevF {

 /** maximum error between iterations */
 public static final double MAXERR = 1e-9;

 /**
  * Selects the demo run by main(): 1 runs the one-dimensional demo, 2 the two-dimensional one, and
  * any other value runs nothing.
  */
 public static int debug = 0;

 /** number of threads */
 public int anzThr = 1;

 /** number of values (data points) */
 public int pp;

 /** number of dimensions (attributes) */
 public int mm;

 /** number of clusters */
 public int nn;

 /** maximum (normalization) value <=0=>non normalized data */
 public float normValue = 1.0f;

 /** maximum number of iterations */
 public int maxiter = 1024;

 /** number of iterations */
 public int iter;

 /** maximum number of kmeans clustering iterations */
 public int doKmeansMaxIter = 1024;

 /** maximum error between iterations */
 public double maxerr = MAXERR;

 /** seed to generate start points */
 public long randomSeed = 0;

 /** logger verbose options */
 public int doLog = 10;

 /** input data */
 public float vals[][] = null;

 /** initial mean values */
 public float initmeans[][] = null;

 /** posterior probabilities */
 public float ppps[][];

 /** mean values */
 public float mues[][];

 /** multivariate standard deviations (co-variances) */
 public float vars[][][];

 /** weight of each cluster */
 public float weights[];

 /** min & max values of data */
 public float minmax[];

 /** index to cluster mapping */
 public int clind[];

 /** cluster to index array */
 public int clustInd[][];
 
 
 /** console stream */
 public static PrintStream ps = System.out;

 
 public static void main(String[] args) {
  // A non-numeric argument is ignored, and debug keeps its previous value.
  if( args.length == 1 ) {
   try {
    debug = Integer.parseInt(args[0]);
   } catch (Exception e) {}
  }
  if( debug == 1 ) {
   // debug clusterings
   xnExpectationMaximizatRevF em = new xnExpectationMaximizatRevF();
   ps.println("debug multivariate EM, 1D:");
   ps.println("--------------------------");
   em.pp = 4096;
   em.mm = 1;
   int numClusters = 4;
   int plotPnts = 128;
   em.vals = xTextFileReader.readDataF( "Tables/xPoints2.txt");
   if( em.pp <= 64 ) {
    for( int i = 0; i < em.pp; i++ ) {
     String s = xFormat.sprintf("%8d:  %10f\n",new xParam().put(i).put(em.vals[i][0]));
     ps.print(s);
    }
   }
   // File rows are points; the clustering expects [dims][points].
   float vv[][] = new float[em.vals[0].length][em.vals.length]; // transpose
   for( int j = 0; j < em.vals.length; j++ ) {
    for( int k = 0; k < em.vals[j].length; k++ ) {
     vv[k][j] = em.vals[j][k];
    }
   }
   em.vals = vv;
   em.initmeans = null;
   em.maxerr = MAXERR;
   em.nn = numClusters;
   em.cluster();  // do the clustering
   if( em.clind != null ) em.plotVals1D(plotPnts); // null after a failed clustering
  } else
  if( debug == 2 ) {
   // debug clusterings
   xnExpectationMaximizatRevF em = new xnExpectationMaximizatRevF();
   ps.println("debug multivariate EM, 2D:");
   ps.println("--------------------------");
   em.pp = 1024;
   em.mm = 2;
   int numClusters = 4;
   em.vals = xTextFileReader.readDataF( "Tables/xPoints1.txt");
   if( em.vals != null )
    em.pp = em.vals.length;
   if( em.pp <= 64 ) {
    for( int i = 0; i < em.pp; i++ ) {
     String s = xFormat.sprintf("%8d:  ",new xParam().put(i));
     for( int j = 0; j < em.mm; j++ )
      s += xFormat.sprintf("%10f  ",new xParam().put(em.vals[i][j]));
     ps.println(s);
    }
   }
   float vv[][] = new float[em.vals[0].length][em.vals.length]; // transpose
   for( int j = 0; j < em.vals.length; j++ ) {
    for( int k = 0; k < em.vals[j].length; k++ ) {
     vv[k][j] = em.vals[j][k];
    }
   }
   em.vals = vv;
   em.initmeans = null;
   em.maxerr = MAXERR;
   em.nn = numClusters;
   em.cluster();  // do the clustering
   if( em.clind != null ) em.plotVals2D();
  }
 }

 
 // ------------------------ constructors ------------------------ //
 public xnExpectationMaximizatRevF() {}
 
 public xnExpectationMaximizatRevF(double vals[][], int nn) {
  this.vals = double2float(vals); this.nn = nn;
 }
  
 public xnExpectationMaximizatRevF(float vals[][], int nn) {
  // Stores the caller's arrays without copying them.
  this.vals = vals; this.nn = nn;
 }
 
 public xnExpectationMaximizatRevF(double vals[][], int nn, int anzThr) {
  this.vals = double2float(vals); this.nn = nn; this.anzThr = anzThr;
 }
  
 public xnExpectationMaximizatRevF(float vals[][], int nn, int anzThr) {
  this.vals = vals; this.nn = nn; this.anzThr = anzThr;
 }
 
 public xnExpectationMaximizatRevF(double vals[][], int nn, 
               double normValue, double initmeans[][], int doKmeansMaxIter,
               long randomSeed, int maxiter, double maxerr, int doLog) {
  this.vals = double2float(vals);
  this.nn = nn;
  this.normValue = (float)normValue;
  this.initmeans = double2float(initmeans);
  this.doKmeansMaxIter = doKmeansMaxIter;
  this.randomSeed = randomSeed;
  this.maxiter = maxiter;
  this.maxerr = maxerr;
  this.doLog = doLog;
 } 
 
 public xnExpectationMaximizatRevF(float vals[][], int nn, 
              float normValue, float initmeans[][], int doKmeansMaxIter,
              long randomSeed, int maxiter, double maxerr, int doLog) {
  this.vals = vals;
  this.nn = nn;
  this.normValue = normValue;
  this.initmeans = initmeans;
  this.doKmeansMaxIter = doKmeansMaxIter;
  this.randomSeed = randomSeed;
  this.maxiter = maxiter;
  this.maxerr = maxerr;
  this.doLog = doLog;
 } 
 
 public xnExpectationMaximizatRevF(double vals[][], int nn, 
               double normValue, double initmeans[][], int doKmeansMaxIter,
               long randomSeed, int maxiter, double maxerr, int doLog, int anzThr) {
  this.vals = double2float(vals);
  this.nn = nn;
  this.normValue = (float)normValue;
  this.initmeans = double2float(initmeans);
  this.doKmeansMaxIter = doKmeansMaxIter;
  this.randomSeed = randomSeed;
  this.maxiter = maxiter;
  this.maxerr = maxerr;
  this.doLog = doLog;
  this.anzThr = anzThr;
 } 
 
 public xnExpectationMaximizatRevF(float vals[][], int nn, 
              float normValue, float initmeans[][], int doKmeansMaxIter,
              long randomSeed, int maxiter, double maxerr, int doLog, int anzThr) {
  this.vals = vals;
  this.nn = nn;
  this.normValue = normValue;
  this.initmeans = initmeans;
  this.doKmeansMaxIter = doKmeansMaxIter;
  this.randomSeed = randomSeed;
  this.maxiter = maxiter;
  this.maxerr = maxerr;
  this.doLog = doLog;
  this.anzThr = anzThr;
 } 
 
 // ------------------------ clustering functions ------------------------ //
 /**
  * Clustering of data by the E & M algorithm
  * @param vals data values [dims][points]
  * @param normValue <=0=>no normalization
  * @return { clind, ppps, mues, vars, weights, iterations }
 */
 public static Object[] cluster(double vals[][], int nn, 
                               double normValue, double initmeans[][], int doKmeansMaxIter,
                               long randomSeed, int maxiter, double maxerr, int doLog) {
  xnExpectationMaximizatRevF em = new xnExpectationMaximizatRevF();
  em.vals = double2float(vals);
  em.nn = nn;
  em.normValue = (float)normValue;
  em.initmeans = double2float(initmeans);
  em.doKmeansMaxIter = doKmeansMaxIter;
  em.randomSeed = randomSeed;
  em.maxiter = maxiter;
  em.maxerr = maxerr;
  em.doLog = doLog;
  em.cluster();
  // Fixed result order; the last element is the iteration count as an Integer.
  return new Object[] { em.clind, em.ppps, em.mues, em.vars, em.weights,em.iter};
 }

 /**
  * Clustering of data by the E & M algorithm
  * @param vals data values [dims][points]
  * @param normValue <=0=>no normalization
  * @return { clind, ppps, mues, vars, weights, iterations }
 */
 public static Object[] cluster(double vals[][], int nn, 
                               double normValue, double initmeans[][], int doKmeansMaxIter,
                               long randomSeed, int maxiter, double maxerr, int doLog, int anzThr) {
  xnExpectationMaximizatRevF em = new xnExpectationMaximizatRevF();
  em.vals = double2float(vals);
  em.nn = nn;
  em.normValue = (float)normValue;
  em.initmeans = double2float(initmeans);
  em.doKmeansMaxIter = doKmeansMaxIter;
  em.randomSeed = randomSeed;
  em.maxiter = maxiter;
  em.maxerr = maxerr;
  em.doLog = doLog;
  em.anzThr = anzThr;
  em.cluster();
  return new Object[] { em.clind, em.ppps, em.mues, em.vars, em.weights,em.iter};
 }

 /**
  * Clustering of data by the E & M algorithm
  * @param vals data values [dims][points]
  * @param normValue <=0=>no normalization
  * @return { clind, ppps, mues, vars, weights, iterations }
 */
 public static Object[] cluster(float vals[][], int nn, 
                               float normValue, float initmeans[][], int doKmeansMaxIter,
                               long randomSeed, int maxiter, double maxerr, int doLog) {
  xnExpectationMaximizatRevF em = new xnExpectationMaximizatRevF();
  em.vals = vals;
  em.nn = nn;
  em.normValue = normValue;
  em.initmeans = initmeans;
  em.doKmeansMaxIter = doKmeansMaxIter;
  em.randomSeed = randomSeed;
  em.maxiter = maxiter;
  em.doLog = doLog;
  em.maxerr = maxerr;
  em.cluster();
  return new Object[] { em.clind, em.ppps, em.mues, em.vars, em.weights,em.iter};
 }

 /**
  * Convert double array to float array
  * @param vals original values
  * @return float[][] values
 */
 public static float[][] double2float(double vals[][]) {
  float[][] vals2 = null;
  // A null input returns null.
  if( vals != null ) {
   vals2 = new float[vals.length][];
   for( int i = 0; i < vals.length; i++ ) {
    vals2[i] = new float[vals[0].length];
    for( int j = 0; j < vals[i].length; j++ )
     vals2[i][j] = (float)vals[i][j];
   }
  }
  return vals2;
 }
 
 /**
  * Clustering of data by the E & M algorithm
  * @param vals data values [dims][points]
  * @param normValue <=0=>no normalization
  * @return { clind, ppps, mues, vars, weights, iterations }
 */
 public static Object[] cluster(float vals[][], int nn, 
                               float normValue, float initmeans[][], int doKmeansMaxIter,
                               long randomSeed, int maxiter, double maxerr, int doLog, int anzThr) {
  xnExpectationMaximizatRevF em = new xnExpectationMaximizatRevF();
  em.vals = vals;
  em.nn = nn;
  em.normValue = normValue;
  em.initmeans = initmeans;
  em.doKmeansMaxIter = doKmeansMaxIter;
  em.randomSeed = randomSeed;
  em.maxiter = maxiter;
  em.doLog = doLog;
  em.maxerr = maxerr;
  em.anzThr = anzThr;
  em.cluster();
  return new Object[] { em.clind, em.ppps, em.mues, em.vars, em.weights,em.iter};
 }

 /**
  * Clustering of data by the E & M algorithm on copies of the given arrays
  * @param vals data values [dims][points]
  * @param normValue <=0=>no normalization
  * @return { clind, ppps, mues, vars, weights, iterations }
 */
 public static Object[] clusterRev(float vals[][], int nn, 
                               float normValue, float initmeans[][], int doKmeansMaxIter,
                               long randomSeed, int maxiter, double maxerr, int doLog, int anzThr) {
  // copy the values so the caller's arrays are not modified
  float vals2[][] = new float[vals.length][vals[0].length];
  for( int i = 0; i < vals.length; i++ )
   for( int j = 0; j < vals[i].length; j++ )
    vals2[i][j] = vals[i][j];
  // The copy also keeps the caller's initmeans from being rescaled in place by initialize().
  float initmeans2[][] = null;
  if( initmeans != null ) {
   initmeans2 = new float[initmeans.length][initmeans[0].length];
   for( int i = 0; i < initmeans.length; i++ )
    for( int j = 0; j < initmeans[i].length; j++ )
     initmeans2[i][j] = initmeans[i][j];
  } 
  xnExpectationMaximizatRevF em = new xnExpectationMaximizatRevF();
  em.vals = vals2;
  em.nn = nn;
  em.normValue = normValue;
  em.initmeans = initmeans2;
  em.doKmeansMaxIter = doKmeansMaxIter;
  em.randomSeed = randomSeed;
  em.maxiter = maxiter;
  em.doLog = doLog;
  em.maxerr = maxerr;
  em.anzThr = anzThr;
  em.cluster();
  return new Object[] { em.clind, em.ppps, em.mues, em.vars, em.weights,em.iter};
 }
 
 /**
  * execute the expectation maximization algorithm<br>
  * normValue>0:normalize values to be 0..normValue<br>
  * initmeans==null:Generate numMeans starting means randomly.<br>
  * Run expectation maximization to cluster the data.<br>
 */
 public void cluster() {

  // initialization
  initialize();

  if( doLog > 0 ) {
   ps.println("initialize:");
   printMueVarVals(true);
  }

  // Only run()'s IllegalArgumentException is caught, for example from a singular covariance;
  // exceptions from initialize() propagate. After a failure clind and clustInd are not set.
  try {
   run();
  } catch( IllegalArgumentException e ) {
   ps.println("******** sorry, clustering failed... ******** "+e);
   return;
  }
  
  if( doLog > 0 ) {
   if( pp <= 64 ) {
    for( int i = 0; i < pp; i++ ) {
     String s = xFormat.sprintf("ID%4d:%4d    pp: (",new xParam().put(i).put(clind[i]));
     ps.print(s);
     s = "";
     for( int j = 0; j < nn; j++ )
      s += xFormat.sprintf("%12e, ",new xParam().put(ppps[j][i]));
     ps.println(s.substring(0,s.length()-2)+" )");
    }
   }
   ps.println("run:");
   printMueVarVals(false);
   ps.println("iterations: "+iter);
  }
 }

 /**
  * initialization of data in MultiVariate array vals[mm][pp]
  * mm: number of attributes, pp: number of values.
  * Generate numMeans starting means randomly.
 */
 public void initialize() {
  pp = vals[0].length; // number of values
  mm = vals.length; // number of dimensions
  // When initmeans is given, nn always becomes its row count, and each row must have mm entries.
  if( initmeans != null && initmeans.length < nn )
   nn = initmeans.length; // number of clusters
  if( initmeans != null ) {
   nn = initmeans.length; // number of clusters
   if( mm != initmeans[0].length )
    throw new IllegalArgumentException(
     "illegal mean value dimensions "+initmeans[0].length+" instead of "+mm);
  }
  mues = new float[nn][mm]; // mean values
  vars = new float[nn][mm][mm]; // covariances
  weights = new float[nn]; // mixture components (relative weights)
  // normalize the data
  minmax = null;
  if( normValue > 0 ) {
   if( doLog > 0 )
    ps.println("normalize data values");
   // normalize() returns a new array; vals then refers to it, and the caller's array keeps the raw
   // values. minmax keeps the global minimum and maximum for scaling back later.
   Object o[] = normalize(vals,normValue);
   minmax = (float[])o[0];
   vals = (float[][])o[1]; // OVERWRITE this array
  }
  // initialize the set of mean values
  if( doKmeansMaxIter > 0 ) {
   // get initial values from kmeans
   if( doLog > 0 )
    ps.println("initialize EM by k-means clustering");
   // k-means takes precedence: with doKmeansMaxIter > 0 (default 1024) initmeans only sets nn and
   // its values go unused. Each cluster starts at its members' mean and sample covariance, with
   // equal weights.
   KMeansF kmeans = new xBenchmarkedKMeansRevF(vals,nn,doKmeansMaxIter,randomSeed);
   kmeans.run();
   ClusterF cc[] = kmeans.getClusters();
   int clinds[][] = new int[cc.length][];
   for( int i = 0; i < clinds.length; i++ )
    clinds[i] = cc[i].getMemberIndexes();
   // compute the covariance matrices
   for( int ii = 0; ii < nn; ii++ ) {
    float vals2[][] = new float[mm][clinds[ii].length];
    for( int i = 0; i < mm; i++ ) {
     for( int j = 0; j < clinds[ii].length; j++ ) {
      vals2[i][j] = vals[i][clinds[ii][j]];
     }
    }
    Object o[] = covar(vals2);
    weights[ii] = 1/(float)nn;
    mues[ii] = (float[])o[0]; vars[ii] = (float[][])o[1];
   }
  } else
  if( initmeans != null ) {
   // The given means are rescaled in place into the normalized range, which changes the caller's
   // initmeans array. Each mean is then replaced by its nearest data point with unit covariance.
   if( doLog > 0 )
    ps.println("initialize EM by provided mean values");
   // reduce initial values by normalization
   if( minmax != null )
    for( int i = 0; i < nn; i++ )
     for( int j = 0; j < mm; j++ )
      initmeans[i][j] = (normValue*(initmeans[i][j]-minmax[0])/ (minmax[1]-minmax[0]));
   // compute a priori probabilities an co-variances
   for( int k = 0; k < nn; k++ ) {
    weights[k] = 1/(float)nn;
    // find the value with minimal distance to mean value
    int imin = 0;
    // Nearest by squared Euclidean distance; on a tie the lowest point index is kept.
    double dmin = Double.MAX_VALUE;
    for( int i = 0; i < pp; i++ ) {
     double dd = 0;
     for( int j = 0; j < mm; j++ )
      dd += (vals[j][i]-initmeans[k][j])*(vals[j][i]-initmeans[k][j]);
     if( dd < dmin )
      { imin = i; dmin = dd; }
    }
    for( int j = 0; j < mm; j++ )
     mues[k][j] = vals[j][imin]; // use instead
    vars[k] = unity(mm);
   }
  } else {
   // random start positions
   if( doLog > 0 )
    ps.println("initialize EM by random mean values");
   // nn distinct point indexes drawn from randomSeed, so the same seed gives the same start; this
   // needs nn <= pp.
   int index[] = uniqueVals(nn,pp,randomSeed);
   for( int k = 0; k < nn; k++ ) {
    weights[k] = 1/(float)nn;
    for( int j = 0; j < mm; j++ ) {
     mues[k][j] = vals[j][index[k]]; // use instead
    }
    vars[k] = unity(mm);
   }
   
  }
 }

 /**
  * find optimal mue and var instances<br>
  * For each round of Expectation-Maximization algorithm...<br>
  * Compute likelihood of data given the model.<br>
  * Update the mue & var according to data<br>
 */
 public void run() {
  pp = vals[0].length; // number of values
  mm = vals.length; // number of dimensions
  // nn is read from weights, so initialize() must have run before run(); on a fresh object weights
  // is null.
  nn = weights.length; // number of clusters
  iter = 0;
  ppps = new float[nn][pp];
  // These start values only feed the first log line; the first pass overwrites oldlogl with logl
  // before err is computed.
  double oldlogl, logl = Double.MAX_VALUE;
  oldlogl = -logl;
  double err = maxerr;
  
  do {
   if( doLog > 0 && iter%doLog == 0 ) {
    String s = xFormat.sprintf("Iteration %2d: LL = %12.6f\n",new xParam().put(iter).put(logl));
    ps.print(s);
   }
   oldlogl = logl;
   // Exactly one thread uses the serial E-step; any other value, including 0 or negative, uses the
   // threaded one.
   logl = anzThr==1?logLikelihood():logLikelihood(anzThr);
   // Relative change of the summed value between passes. On the first pass oldlogl is
   // Double.MAX_VALUE, so err is about 1 and a second pass follows unless maxerr >= 1. Example:
   // 1000 then 1000.000001 gives err 1e-9, which is not above the default maxerr, so the loop
   // stops.
   err = Math.abs( (logl-oldlogl)/oldlogl );
   // The M-step is skipped only when the change is small enough, so after convergence ppps match
   // the final mues, vars and weights. When maxiter ends the loop instead, the last M-step follows
   // the last E-step.
   if( err > maxerr && iter < maxiter ) {
    // compute the new parameters
    for( int i = 0; i < nn; i++ ) {
     float resp[] = ppps[i];
     Object o[] = covar(vals,resp);
     mues[i] = (float[])o[0]; vars[i] = (float[][])o[1];
     float sum = (Float)o[2];
     // Posteriors add to 1 for each point, so sum is the expected member count and all weights add
     // to 1. Example: pp=1000 and sum=250 give weight 0.25.
     weights[i] = sum/pp; // sum==number of values;
    }
   }
   iter++;
  } while( err > maxerr && iter < maxiter );
  // assign each point to its most probable cluster
  clind = new int[pp];
  for( int i = 0; i < pp; i++ ) {
   // Starting below every probability means any non-NaN posterior wins; clind stays -1 only when
   // all posteriors of the point are NaN.
   double dmax = -1;
   clind[i] = -1;
   for( int j = 0; j < nn; j++ ) {
    if( !Float.isNaN(ppps[j][i]) && ppps[j][i] > dmax )
     { dmax = ppps[j][i]; clind[i] = j; }
   }
  }
  // compute inverted clind
  clustInd = clind2clustind(this.clind);
  
  // scale mue and var back to the original value range
  if( minmax != null ) {
   float min = minmax[0]; float max = minmax[1];
   float norm = normValue;
   for( int i = 0; i < nn; i++ )
    for( int j = 0; j < mm; j++ ) {
     mues[i][j] = mues[i][j]/norm*(max-min)+min;
     for( int k = 0; k < mm; k++ ) {
      vars[i][j][k] *= ((max-min)/norm)*((max-min)/norm);
     }
    }
  }
 }
 
 /**
  * Convert a point to cluster mapping into the point indexes of each cluster
  * @param clind cluster index of each point
  * @return point indexes [cluster][0..number of members-1]
 */
 public static int[][] clind2clustind(int clind[]) {
  // Example: {2,0,2} gives {{1},{},{0,2}}. A cluster index with no members gets an empty row, and
  // a point with index -1 is in no row.
  int max = 0;
  for( int i = 0; i < clind.length; i++ )
   if( clind[i] > max ) max = clind[i];
  max++;
  int size[] = new int[max];
  for( int i = 0; i < clind.length; i++ )
   if( clind[i] >= 0 ) size[clind[i]]++;
  int clustInd[][] = new int[max][];
  for( int i = 0; i < max; i++ )
   clustInd[i] = new int[size[i]];
  int index[] = new int[max];
  for( int i = 0; i < clind.length; i++ )
   if( clind[i] >= 0 ) clustInd[clind[i]][index[clind[i]]++] = i;
  return clustInd;
 }
 
 /**
  * normalize (an already) multivariate data
  * @param vals float[mm][pp] values to be normalized
  * @param maxNum maximum 
  * @return { new float[2] {minval, maxval},
  *       new float vals[mm][pp] with maxNum*(val-minval)/(maxval-minval) }
 */
 public static Object[] normalize(float vals[][], float maxNum) {
  float
   // find max val and min val
   min = Float.MAX_VALUE,
   max = -Float.MAX_VALUE;
  // One minimum and one maximum over all dimensions, so every dimension shares a single scale.
  // Example: min 2, max 10 and maxNum 1 map 6 to 0.5. If all values are equal, every result is 0/0
  // = NaN.
  for( int i = 0; i < vals.length; i++ )
   for( int j = 0; j < vals[i].length; j++ ) {
    min = (vals[i][j] < min)?vals[i][j]:min;
    max = (vals[i][j] > max)?vals[i][j]:max;
   }
  float vals2[][] = new float[vals.length][];
  for( int i = 0; i < vals.length; i++ ) {
   vals2[i] = new float[vals[i].length];
   for( int j = 0; j < vals[i].length; j++ )
    vals2[i][j] = maxNum*(vals[i][j]-min)/(max-min);
  }
  return new Object[] { new float[] {min,max}, vals2 };
 }

 
 /**
  * Generate numMeans random numbers from the half open range [0..nval)
  * @return array with different integer numbers
 */
 public final static int[] uniqueVals(int numMeans, int nval, long seed) {
  // numMeans must not exceed nval, or the search for an unused number never ends. The same seed
  // always yields the same sequence.
  Random r = new Random(seed);
  int x[] = new int[numMeans];
  for( int i = 0; i < numMeans; i++ ) {
   boolean found;
   do {
    found = true;
    int y = r.nextInt(nval);
    int j = 0;
    while( j < i && found ) {
     if( x[j++] == y )
      found = false;
    }
    if( found )
     x[i] = y;
   } while( !found );
  }
  return(x);
 }
 
 /** here parallel version (Threads) of logLikelihood */
 private double logLikelihood(int anzThr) {
  this.anzThr = anzThr;
  // anzThr <= 0 means one thread per available processor; the resolved count is stored back in the
  // field.
  if( this.anzThr <= 0 )
   this.anzThr = Runtime.getRuntime().availableProcessors();
  LogLikelihoodThread local[] = new LogLikelihoodThread[this.anzThr];
  double logl = 0;
  // A fresh ppps per call replaces the array allocated in run().
  ppps = new float[nn][pp];
  for( int i = 0; i < this.anzThr; i++ ) {
   // Contiguous ranges covering 0..pp. The long product keeps pp*i from overflowing int for large
   // pp. Example: pp=10 and 3 threads give [0,3), [3,6), [6,10).
   int startEnd[] = new int[]
    { (int)( ((long)pp)*i/this.anzThr ), (int)( ((long)pp)*(i+1)/this.anzThr ) };
   // All threads share one ppps and write only their own point columns, so no locking is done; the
   // partial sums are added only after every join.
   local[i] = new LogLikelihoodThread(this,vals,ppps,mues,vars,weights,startEnd);
   local[i].start();
  }
  try {
   for( int i = 0; i < this.anzThr; i++ ) { local[i].join(); }  
  } catch( InterruptedException e ) { Thread.currentThread().interrupt(); throw new IllegalArgumentException("interrupted",e); }
  for( int i = 0; i < this.anzThr; i++ ) if( local[i].failure != null ) throw local[i].failure;
  for( int i = 0; i < this.anzThr; i++ ) logl += local[i].likelihood;

  return(logl);
 }
 
 /** Thread class for parallelism */
 private static class LogLikelihoodThread extends Thread {

  /** number of values */
  public int pp;
 
  /** number of dimensions */
  public int mm;
 
  /** number of clusters */
  public int nn;
  
  /** data values */
  public float[][] vals;
  
  /** posterior probabilities */
  public float[][] ppps;
 
  /** best mean values */
  public float[][] mues;
 
  /** best multivariate standard deviations (covariances) */
  public float[][][] vars;
 
  /** best weights */
  public float[] weights;
 
  /** start and end index within vals */
  public int startEnd[];
  
  /** likelihood of this thread's range */
  public double likelihood;

  /** exception thrown in this thread, handed on to the parent after join() */
  public RuntimeException failure;
  
  /** parent class */
  private final xnExpectationMaximizatRevF parent;
  
  // ------------------------ constructors ------------------------ //
  public LogLikelihoodThread(xnExpectationMaximizatRevF parent, 
    float[][] vals, float[][] ppps, float[][] mues, float[][][] vars, float[] weights, int startEnd[]) {
   this.parent = parent;
   pp = vals[0].length;
   mm = vals.length; // number of dimensions
   nn = weights.length; // number of clusters
   this.vals = vals;
   this.ppps = ppps;
   this.mues = mues;
   this.vars = vars;
   this.weights = weights;
   this.startEnd = startEnd;
  }
  
  public void run() {
   // likelihood, or the failure, is read by the parent only after join().
   try {
    likelihood += logLikelihood();
   } catch( RuntimeException e ) {
    failure = e;
   }
  } 
  
  /**
   * sum of the mixture densities of the points in startEnd<br>
   * stores the posterior probabilities in ppps[cluster][point]
   * @return summed densities
  */
  private double logLikelihood() {
   double logl = 0, sum;
   float point[] = new float[mm];
   float probs[] = new float[nn];
   for( int i = startEnd[0]; i < startEnd[1]; i++ ) {
    for( int j = 0; j < mm; j++ ) // copy point
     point[j] = vals[j][i];
    // Accumulates the mixture density itself, not its logarithm; run() compares these totals.
    sum = density(point,probs);
    logl += sum;
    for( int j = 0; j < nn; j++ ) // for each cluster
     ppps[j][i] = probs[j];
   }
   return(logl);
  }
  /**
   * The mixture density of a point; if probs != null the
   * posterior probabilities of each cluster are stored there
   * @param point multivariate value
   * @return density value
  */
  public double density(float point[], float probs[]) {
   double res = 0;
   if( probs != null ) {
    if( mm == 1 ) {
     for( int i = 0; i < nn; i++ ) {
      float val = weights[i]*xnExpectationMaximizatRevF.densityOfGaussian(point[0],mues[i][0],vars[i][0][0]);
      probs[i] = val; // store probability
      res += val; // sum it
     }
    } else {
     for( int i = 0; i < nn; i++ ) {
      float val = weights[i]*xnExpectationMaximizatRevF.densityOfGaussian(point,mues[i],vars[i]);
      probs[i] = val; // store probability
      res += val; // sum it
     }
    }
    // Dividing by the total makes the posteriors of a point add to 1. If every weighted density
    // underflows to 0, all entries become NaN.
    for( int i = 0; i < nn; i++ )
     probs[i] = (float)(probs[i]/res); // normalize to posterior probabilities
   } else  {
    if( mm == 1 ) {
     for( int i = 0; i < nn; i++ ) {
      res += weights[i]*xnExpectationMaximizatRevF.densityOfGaussian(point[0],mues[i][0],vars[i][0][0]);
     }
    } else {
     for( int i = 0; i < nn; i++ ) {
      res += weights[i]*xnExpectationMaximizatRevF.densityOfGaussian(point,mues[i],vars[i]);
     }
    }
   }
   return(res);
  }
 } // end of class LogLikelihoodThread
 
 /**
  * sum of the mixture densities of all points<br>
  * stores the posterior probabilities in ppps[cluster][point]
  * @return summed densities
 */
 private double logLikelihood() {
  // Serial counterpart of the thread range version; sums densities over all pp points and fills
  // every column of ppps.
  double logl = 0, sum;
  float point[] = new float[mm];
  float probs[] = new float[nn];
  for( int i = 0; i < pp; i++ ) {
   for( int j = 0; j < mm; j++ ) // copy point
    point[j] = vals[j][i];
   sum = density(point,probs);
   logl += sum;
   for( int j = 0; j < nn; j++ ) // for each cluster
    ppps[j][i] = probs[j];
  }
  return(logl);
 }
 
 /**
  * The mixture density of a point; if probs != null the
  * posterior probabilities of each cluster are stored there
  * @param point multivariate value
  * @return density value
 */
 public float density(float point[], float probs[]) {
  float res = 0;
  if( probs != null ) {
   if( mm == 1 ) {
    for( int i = 0; i < nn; i++ ) {
     float val = weights[i]*xnExpectationMaximizatRevF.densityOfGaussian(point[0],mues[i][0],vars[i][0][0]);
     probs[i] = val; // store probability
     res += val; // sum it
    }
   } else {
    for( int i = 0; i < nn; i++ ) {
     float val = weights[i]*xnExpectationMaximizatRevF.densityOfGaussian(point,mues[i],vars[i]);
     probs[i] = val; // store probability
     res += val; // sum it
    }
   }
   // Same normalization as the threaded version, but summed in float; a zero total gives NaN
   // posteriors.
   for( int i = 0; i < nn; i++ )
    probs[i] /= res; // normalize to posterior probabilities
  } else  {
   if( mm == 1 ) {
    for( int i = 0; i < nn; i++ ) {
     res += weights[i]*xnExpectationMaximizatRevF.densityOfGaussian(point[0],mues[i][0],vars[i][0][0]);
    }
   } else {
    for( int i = 0; i < nn; i++ ) {
     res += weights[i]*xnExpectationMaximizatRevF.densityOfGaussian(point,mues[i],vars[i]);
    }
   }
  }
  return(res);
 }
 
 /**
  * The probability 1/sqrt(2Pi*sigma^2)*exp(-(x-mue)^2/(2*sigma^2))
  */
 public static float densityOfGaussian(float x, float mue, float sigma2) {
  // sigma2 is a variance, not a standard deviation. Example: x=mue and sigma2=1 give 1/sqrt(2*PI),
  // about 0.3989.
  return 1/(float)Math.sqrt(2*Math.PI*sigma2)*
   (float)Math.exp(-(x-mue)*(x-mue)/(2.0*sigma2));
 }
 
 /**
  * The probability s(vector,mue,Sigma) <br>
  * = 1/(2PI^(d/2)*Sqrt(Det(Sigma)) * Exp(-0.5*(vector-mue)T×Inverse(Sigma)×(vector-mue))
  * @param x multivariate value
  * @return density value
 */
 public static float densityOfGaussian(float[] x, float[] mue, float[][] sigma) {
  // A negative determinant makes sqrt return NaN, and so the density is NaN as well.
  float
   det = determinant(sigma);
  int
   n = x.length;
  float[][]
   diff = subtract(new float[][] {x},new float[][] {mue});
  // diff is a 1×n row, so this is the scalar (x-mue)·Inverse(Sigma)·(x-mue)T. invert() throws
  // IllegalArgumentException for a near singular covariance, which cluster() catches.
  float
   d = multiply(diff,multiply(invert(sigma),transpose(diff)))[0][0];
  // n/2.0 keeps odd dimensions exact: n=3 gives (2*PI)^1.5, where n/2 would give (2*PI)^1.
  return 1/((float)(Math.pow(2*Math.PI,n/2.0)*Math.sqrt(det))) *
    (float)Math.exp(-0.5*d);
 }
 
 // ------------------------ other methods ------------------------ //
 /**
  * generate random values and some means
  * @param pp size of random points
  * @param mm number of dimensions (dimensionality of the data values)
  * @param nn number of clusters
  * @post vals[mm][pp] != null
 */
 public void generateRandomPoints(int pp, int mm, int nn, float omega, float sigma, boolean log) {
  this.pp = pp;
  this.mm = mm;
  this.nn = nn;
  // Unseeded, so each call gives different points; each dimension is drawn independently with its
  // own variance.
  Random r = new Random();
  float mean[][] = new float[nn][mm];
  for( int i = 0; i < nn; i++ )
   for( int j = 0; j < mm; j++ )
    mean[i][j] = omega*r.nextFloat();
  float var[][] = new float[nn][mm];
  for( int i = 0; i < nn; i++ )
   for( int j = 0; j < mm; j++ )
    var[i][j] = sigma*r.nextFloat();
  float weight[] = new float[nn];
  for( int i = 0; i < nn; i++ )
   weight[i] = r.nextFloat();
  if( log ) {
   for( int i = 0; i < nn; i++ ) {
    String s = xFormat.sprintf("mean %3d:  ",new xParam().put(i));
    for( int j = 0; j < mm; j++ )
     s += xFormat.sprintf("%10f (%10f )  ",new xParam().put(mean[i][j]).put(var[i][j]));
    ps.println(s.trim());
   }
   ps.println();
  }
  // compute cumulative probability
  float  weightCum[] = new float[nn]; // weightCum[nn-1] == 1
  // Normalizes the weights and accumulates them. Example: weights 1,1,2 give weightCum 0.25, 0.5,
  // 1.0, and a draw of 0.6 picks cluster 2.
  float sum = 0;
  for( int i = 0; i < nn; i++ ) sum += weight[i];
  for( int i = 0; i < nn; i++ ) weight[i] /= sum;
  sum = 0;
  for( int i = 0; i < nn; i++ ) {
   sum += weight[i];
   weightCum[i] = sum;
  }
  vals = new float[mm][pp];
  for( int ii = 0; ii < pp; ii++ ) {
   float rand = r.nextFloat();
   int jj = 0;
   // The jj < nn-1 guard picks the last cluster when rounding leaves weightCum[nn-1] just below
   // rand.
   while( weightCum[jj] < rand && jj < nn-1) { jj++; }
   for( int j = 0; j < mm; j++ ) // copy point
    vals[j][ii] = mean[jj][j] +
     (float)(r.nextGaussian()*Math.sqrt(var[jj][j]));
  }
 }

 /**
  * Plots 1-dimensional points for clustering by EM.
  * @param plotpnts number of points to be drawn
 */
 public void plotVals1D( int plotpnts ) {
  double max = -Double.MAX_VALUE;
  double min = Double.MAX_VALUE;
  for( int i = 0; i < pp; i++ ) {
   min = (vals[0][i] < min)?vals[0][i]:min;
   max = (vals[0][i] > max)?vals[0][i]:max;
  }
  // count the points of each cluster per plot position
  double rgba[][] = new double[plotpnts][nn+1];
  double xy[][] = new double[plotpnts][nn+1];
  for( int i = 0; i < plotpnts; i++ )
   for( int j = 0; j < nn+1; j++ )
    xy[i][j] = min + (max-min)*i/(plotpnts);
  for( int i = 0; i < pp; i++ ) {
   // Example: min 0, max 100 and 128 positions map 50 to round(63.5) = 64. If max equals min the
   // quotient is NaN, and Math.round gives 0.
   int xi = (int)Math.round( (plotpnts-1)*( vals[0][i]-min )/( max-min ) );
   // Column 0 holds the total count and cluster j sits in column j+1.
   rgba[xi][clind[i]+1] += 1;
   rgba[xi][0] += 1; // total count
  }
  // check that the cluster counts add up to the total count
  for( int i = 0; i < plotpnts; i++ ) {
   float sum = 0;
   for( int j = 1; j <= nn; j++ ) {
    sum += rgba[i][j];
   }
   // After the subtraction column 0 should be zero; any other value is printed.
   rgba[i][0] = rgba[i][0]-sum;
   if( rgba[i][0] != 0 )
    ps.println("wrong at "+i+": "+rgba[i][0]);
  }
  // plot the counts of each cluster
  xPlot f = new xPlot("EM clustering");
  f.unitX = "x"; f.unitY = "y";
  f.labels = null;
  f.labPos = -1;
  f.doGrid = true;
  f.plotBullets = false;
  f.frame.setThick( 2 );
  f.plotVals( xy, rgba );
  f.frame.setSize(700,700);
  f.frame.exitOnClose=true;
  { for( int i = 0; i < 1000; i++ ) { f.frame.setLocation(20,20); } }
 }
 
 /**
  * Plots bivariate points for clustering by EM.
 */
 public void plotVals2D() {
  double xs[][] = new double[pp][nn+1];
  double ys[][] = new double[pp][nn+1];
  for( int i = 0; i < pp; i++ ) {
   // Each point fills only its own cluster column, offset by one; the other columns stay 0.
   int xi = clind[i]+1;
   xs[i][xi] = vals[0][i];
   ys[i][xi] = vals[1][i];
  }
  // plot the points of each cluster
  xPlot f = new xPlot("EM clustering");
  f.unitX = "x"; f.unitY = "y";
  f.labels = null;
  f.labPos = -1;
  f.doGrid = true;
  f.plotBullets = true;
  f.frame.setThick( 5 );
  f.plotVals( xs, ys );
  f.frame.setSize(700,700);
  f.frame.exitOnClose=true;
  { for( int i = 0; i < 1000; i++ ) { f.frame.setLocation(20,20); } }
 }
 
 /**
  * print out mean values<br>
  * having mue & vars up to date!
  * having normValue if multivariate normalization used
 */
 public void printMueVarVals(boolean isInit) {
  float kmin,kmax,kscale;
  // At initialization with normalization, means are still in the normalized range and are mapped
  // back through minmax. After run() they have already been rescaled, so they print unscaled.
  if( minmax == null ) {
   kmin=0; kmax=1; kscale=1;
  } else 
  if( minmax != null && isInit ) {
   kmin=minmax[0]; kmax=minmax[1]; kscale=normValue; 
  } else {
   kmin=0; kmax=1; kscale=1;
  }
  if( mm == 1 ) { // univariate case
   for( int i = 0; i < nn; i++ ) {
    String s = xFormat.sprintf(
     "Weight = %9.6f mue = %9.6f var = %9.6f\n",
     new xParam().put(weights[i])
     .put( mues[i][0]/kscale*(kmax-kmin)+kmin )
     .put( vars[i][0][0]*Math.pow( (kmax-kmin)/kscale, 2.0 ) )
    );
    ps.print(s);
   }
  } else { // multivariate case
   for( int i = 0; i < nn; i++ ) {
    double row[] = new double[mm];
    for( int j = 0; j < mm; j++ ) row[j] = mues[i][j]/kscale*(kmax-kmin)+kmin;
    String s = xFormat.sprintf("Weight = %9.6f mue = %s var = ",
      new xParam().put(weights[i]).put( toString(row) )
     );
    ps.print(s);
    int len = s.length();
    String ss = "";
    for( int j = 0; j < len; j++ )
     ss += " ";
    for( int j = 0; j < mm; j++ ) {
     for( int k = 0; k < mm; k++ ) {
      row[k] = vars[i][j][k]*Math.pow( (kmax-kmin)/kscale, 2.0 );
     }
     if( j == 0 ) {
      s = xFormat.sprintf("%s\n",
        new xParam().put(toString(row)));
     } else {
      s = xFormat.sprintf("%s%s\n",
        new xParam().put(ss).put(toString(row)));
     }
     ps.print(s);
    }
   }
  }
 }

 /**
  * print double[] value
  * @return %9.6f-format of values
 */
 public static String toString(double vals[]) {
  int length = vals.length;
  String s = "";
  for( int i = 0; i < length; i++ )
   s += xFormat.sprintf("%9.6f, ",new xParam().put(vals[i]));
  // An empty array leaves s empty, and substring then throws.
  return( s.substring(0,s.length()-2) );
 }

 /**
  * print float[][] matrix
  * @return %9.6f-format of values
 */
 public static String toString(float vals[][]) {
  // The outer index is printed as lines and the inner index as comma-separated columns.
  int rows = vals[0].length;
  int cols = vals.length;
  String s = "";
  for( int i = 0; i < cols; i++ ) {
   for( int j = 0; j < rows; j++ )
    s += xFormat.sprintf("%9.6f, ",new xParam().put(vals[i][j]));
   s = s.substring(0,s.length()-2)+"\n";
  }
  return( s.substring(0,s.length()-1) );
 }
 
 
 /** 
  * compute mean values and (sample) covariance matrix
  * @param vals input data [dims][points]
  * @return Object { mean[i], covariance[j][i] }
 */
 public static Object[] covar(float vals[][]) {
  int rows = vals[0].length;
  int cols = vals.length;
  float mean[] = new float[cols];
  if( cols != vals.length )
   throw new IllegalArgumentException(
    "illegal matrix dimensions "+vals.length+" instead of "+cols);
  for( int i = 0; i < cols; i++ )
   if( rows != vals[i].length )
    throw new IllegalArgumentException(
     "illegal matrix dimensions "+vals[i].length+" instead of "+rows);
  for( int i = 0; i < cols; i++ ) { 
   float sum = 0;
   for( int j = 0; j < rows; j++ )
    sum += vals[i][j];
   mean[i] = sum/rows;
  }
  float covar[][] = new float[cols][cols];
  for( int i = 0; i < cols; i++ )
   for( int j = 0; j < cols; j++ ) {
    float sum = 0;
    for( int k = 0; k < rows; k++ )
     sum += (vals[j][k]-mean[j])*(vals[i][k]-mean[i]);
    // Sample covariance divides by rows-1; a cluster with a single member gives 0/0, so every
    // entry is NaN.
    covar[i][j] = sum/(rows-1);
   }
  return new Object[] { mean, covar };
 }
 
 /** 
  * compute covariances which means<br>
  * using the second parameter vals[j][i] as  within
  * weight to each database entry[j][*] <br>
  * (multidimensional weight (responsibility) foreach dim)
  * @param vals input data
  * @param probs probability distribution of all values (points)
  * @return Object { mean[i], covariance[j][i], sum of prob }
 */
 public static Object[] covar(float vals[][], float probs[]) {
  int rows = vals[0].length;
  int cols = vals.length;
  float mean[] = new float[cols];
  if( cols != vals.length )
   throw new IllegalArgumentException(
    "illegal matrix dimensions "+vals.length+" instead of "+cols);
  for( int i = 0; i < cols; i++ )
   if( rows != vals[i].length )
    throw new IllegalArgumentException(
     "illegal matrix dimensions "+vals[i].length+" instead of "+rows);
  // The total responsibility is returned as the third element; run() divides it by pp to get the
  // cluster weight.
  float sum = 0;
  for( int i = 0; i < rows; i++ ) sum += probs[i];
  for( int i = 0; i < cols; i++ ) { 
   float sum2 = 0;
   for( int j = 0; j < rows; j++ ) // run over xi
    sum2 += probs[j]*vals[i][j]; // probs==responsibilities xi
   // Divides by the total responsibility, not by total minus one; a total of 0 gives NaN.
   mean[i] = sum2/sum;
  }
  float covar[][] = new float[cols][cols];
  for( int i = 0; i < cols; i++ )
   for( int j = 0; j < cols; j++ ) {
    float sum2 = 0;
    for( int k = 0; k < rows; k++ ) // run over xi
     sum2 += probs[k] * (vals[j][k]-mean[j])*(vals[i][k]-mean[i]);
    covar[i][j] = sum2/sum;
   }
  return new Object[] { mean, covar, sum };
 }
 
 // ------------------------ matrix methods ------------------------ //
 /**
  * @return float[dim:i][dim:j] with following values:<br>
  * unity[dim:i][dim:0..n-1] = 1 (diagonal) and =0 (else)
 */
 public static float[][] unity(int dim) {
  // Used as the starting covariance when no k-means start is taken.
  float result[][] = new float[dim][dim];
  for( int i = 0; i < dim; i++ )
   result[i][i] = 1;
  return(result);
 }

 /**
  * @param mat1 (N,[M1..Mn]), mat2 (N,[M1..Mn])
  * @return result (N,[M1..Mn]) 
 */
 public static float[][] subtract(float[][] mat1, float[][] mat2) {
  int Ma1 = mat1[0].length; // Ma1 (M1..Mn)
  int Na1 = mat1.length;
  int Ma2 = mat2[0].length; // Ma2 (M1..Mn)
  int Na2 = mat2.length;
  if( Ma1 != Ma2 )
   throw new IllegalArgumentException(
    "illegal horizontal matrix dimensions "+Ma1+" != "+Ma2);
  if( Na1 != Na2 )
   throw new IllegalArgumentException(
    "illegal vertical matrix dimensions "+Na1+" != "+Na2);
  float[][] result = new float[Na1][Ma1];
  for( int i = 0; i < Na1; i++ )
   for( int j = 0; j < Ma2; j++ )
    result[i][j] = mat1[i][j]-mat2[i][j];
  return(result);
 }

 /**
  * @param mat1 (N1,[M1..Mn]), mat2 (N2,[M1..Mn])
  * @return result (N1,[M1..Mn]) 
 */
 public static float[][] multiply(float[][] mat1, float[][] mat2) {
  int Ma1 = mat1[0].length; // Ma1 (M1..Mn)
  int Na1 = mat1.length;
  int Ma2 = mat2[0].length; // Ma2 (M1..Mn)
  int Na2 = mat2.length;
  // Only the inner dimensions are checked: mat1 columns must equal mat2 rows.
  if( Ma1 != Na2 )
   throw new IllegalArgumentException("illegal matrix dimensions");
  float[][] result = new float[Na1][Ma2];
  for( int i = 0; i < Na1; i++ )
   for( int j = 0; j < Ma2; j++ ) {
    float sum = 0;
    for( int k = 0; k < Ma1; k++ )
     sum += mat1[i][k]*mat2[k][j];
    result[i][j] = sum;
   }
  return(result);
 }

 /**
  * @param mat1 (N1,[M1..Mn]) 
  * @return result (Mn,[N1..Nn])
 */
 public static float[][] transpose(float[][] mat1) {
  int Ma1 = mat1[0].length; // Ma1 (M1..Mn)
  int Na1 = mat1.length;
  float[][] result = new float[Ma1][Na1];
  for( int i = 0; i < Na1; i++ )
   for( int j = 0; j < Ma1; j++ )
    result[j][i] = mat1[i][j];
  return(result);
 }

 /** 
  * recursively compute det of sub matrices until n=1, square matrix only
  * n=1-dim: det = a[1,1], if n>1, then take all from 1st col (here [0])
  * SUM( (-1)^(i+j) * a[i,j] * det(minor[i,j]) )
  * @param mat matrix
 */
 public static float determinant(float mat[][]) {
  int Ma = mat[0].length; // Ma (M1..Mn)
  int Na = mat.length;
  float det = 0;
  if (Ma == 1 && Na == 1) return (mat[0][0]);
  for (int i = 0, pow = 1; i < Na; i++, pow *= -1) {
   float[][] minor = getSubmatrix(mat, i);
   // Cofactor expansion along column 0, so the cost grows factorially with the dimension. Example
   // 2×2: a00*a11 - a10*a01.
   det += pow * mat[i][0] * determinant(minor);
  }
  return (det);
 }
	
 /** compute the matrices to compute det */
 public static float[][] getSubmatrix(float[][] mat, int i_sub) {
  int Ma = mat[0].length; // Ma (M1..Mn)
  int Na = mat.length;
  // The minor drops row i_sub and column 0.
  float[][] result = new float[Na-1][Ma-1];
  for (int i = 0; i < i_sub; i++) { // top part
   for (int j = 0; j < Ma-1; j++)
    result[i][j] = mat[i][j+1];
  }
  for (int i = i_sub; i < Na-1; i++) { // bottom part 
   for (int j = 0; j < Ma-1; j++)
    result[i][j] = mat[i+1][j+1];
  }
  return(result);
 }
	
 /**
  * @param mat input matrix (N,[M1..Mn])
  * @return result inverse matrix (M1..Mn)
 */
 public static float[][] invert(float[][] mat) {
  int M1 = mat[0].length; // Ma (M1..Mn)
  int N1 = mat.length;
  if( M1 != N1 )
   throw new IllegalArgumentException(
     "illegal matrix dimensions ("+M1+", "+N1+")");
  // Works on a copy, so mat is left unchanged.
  float[][] mat2 = new float[N1][M1];
  int n = (M1<N1)?M1:N1;
  for( int i = 0; i < N1; i++ )
   for( int j = 0; j < M1; j++) {
    mat2[i][j] = mat[i][j];
   }
  int[] pivot = new int[n];
  int[] col = new int[n];
  for( int i = 0; i < n; i++ ) {
   pivot[i] = 0;
   col[i] = 0;
  }
  for( int i0 = 0; i0 < n; i0++ ) {
   int row = i0;
   // search for an unused column with a non-zero pivot element in this row
   int j;
   // Entries below 1e-9 in magnitude count as zero. When a row has no usable unused column, the
   // matrix is reported as not invertible.
   for( j = 0; j < M1 && (pivot[j] != 0 || Math.abs(mat2[row][j]) < 1e-9); j++ );
   if( j == n )
    throw new IllegalArgumentException(
     "matrix is not invertable\n"+toString(mat));
   // The step number is stored 1-based so that 0 still marks an unused column; the subtraction
   // below makes it 0-based.
   pivot[j] = i0+1;
   col[i0] = j;
   mat2[row][j] = 1/mat2[row][j];
   for( int k=0; k < M1; k++ )
    if (k != j) mat2[row][k] = -mat2[row][k]*mat2[row][j];
   // Reduce matrix
   for( int i=0; i < N1; i++ ) {
    for( int k=0; k < M1; k++ )
     if( k != j && i != row ) mat2[i][k] = mat2[i][k]+mat2[row][k]*mat2[i][j];
   }
   for( int i=0; i < N1; i++) { 
    if( i != row ) mat2[i][j] = mat2[i][j]*mat2[row][j];
   }
  }
  for( int i=0; i < M1; i++)
   pivot[i] -= 1; // Correct pivot
  // Swaps rows according to pivot and then columns according to col, so the result lines up with
  // the input's indexes.
  for( int i=0; i < N1; i++ ) {
   if( pivot[i] != i ) {
    int i2;
    for( i2=i+1; pivot[i2] != i; i2++ ); // get interchange subscript
    for( int m = 0; m < M1; m++ ) {
     float t = mat2[i][m];
     mat2[i][m] = mat2[pivot[i]][m];
     mat2[pivot[i]][m]= t;
    }
    int n0 = pivot[i];
    pivot[i] = pivot[i2]; pivot[i2] = n0;
   }
  }
  for( int i=0; i < M1; i++ ) {
   if( col[i] != i ) {
    int i1=0;
    for( i1=i+1; col[i1] != i; i1++ );
    for( int i2 = 0; i2 < N1; i2++ ) {
     float t = mat2[i2][i];
     mat2[i2][i] = mat2[i2][col[i]];
     mat2[i2][col[i]] = t;
    }
    int j = col[i];
    col[i] = col[i1]; col[i1] = j;
   }
  }
  return(mat2);
 }
}
