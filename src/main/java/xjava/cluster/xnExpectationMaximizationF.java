package xjava.cluster;

import java.io.PrintStream;
import java.util.Random;

import xjava.display.xPlot;
import xjava.file.xTextFileReader;
import xjava.printf.xFormat;
import xjava.printf.xParam;

public class xnExpectationMaximizationF {
    // MINIMUM DECLARATION
    // -------------------
    public final static double MAXERR = 1.0E-9;
    public static int debug = 0;
    //
    // ADD-ONs:
    public int anzThr  = 1; // number of threads that are used during calculation of the posterior probabilities of the log-likelihood (<= 0: all available processors)
    // ------------------------------------------------
    //
    //  mm ... dimensionality of sample points
    //  pp ... number of sample points
    //  nn ... number of Gaussians
    //  vals ... data values ( pp, mm )
    //  clind ... cluster index of each point ( pp )
    //  mues ... mean values ( nn, mm )
    //  vars ... covariance matrices ( nn, mm, mm )
    //  ppps ... posterior values ( pp, nn )
    //  weights ... areas of the cluster Gaussians ( nn )
    //
    public int pp, mm, nn;
    // initialize optional (in cluster)
    public float normValue = 1.0f;
    public int maxiter = 1024;
    // result (in run())
    public int iter;
    // optional: k-Means clustering
    public int doKmeansMaxIter = 1024;
    /**
     * Relative change of the summed density between iterations, below which iteration stops.
     */
    public double maxerr = MAXERR;
    /**
     * Used for k-means and for the random choice of start points, so runs can be reproduced.
     */
    public long randomSeed = 0L;
    // optional: log initial and final values
    public int doLog = 10;
    // initial and final arrays:
    public float[][] vals = null;                 // values to be clustered	// input: from generation or from file
    public float[][] initmeans = null;                                      // initial mean values

    /**
     * One row per point. Within a row, the entries sum to 1 unless they are NaN.
     */
    public float [][] ppps;                   // posterior probabilities, i.e. relative density values	// result (of clustering)
    public float[][] mues;                    // mues for each cluster 	   // result=mean value (of clustering)
    public float[][][] vars;             // variance for each cluster // result
    public float[] weights;                 // weights for each cluster	// result

    public float[] minmax;
    public int[] clind; // cluster indexes					// result
    /**
     * Filled from clind in run(). One array of point indices per cluster.
     */
    public int[][] clustInd;

    public static PrintStream ps = System.out;

    // main method
    // arg ... debug example to run (1: 1D, 2: 2D)
    public static void main(String[] args) {
        // An unparsable argument is ignored. debug then stays 0 and no example runs.
        if (args.length == 1) try {
            debug = Integer.parseInt(args[0]);
        } catch (Exception ignore) {
        }

        if (debug == 1) {                               // example for 1D
            xnExpectationMaximizationF run = new xnExpectationMaximizationF();
            ps.println("debug multivariate EM, 1D:");
            ps.println("--------------------------");
            run.pp = 4096;
            run.mm = 1;
            int nn = 4;
            int plotBins = 128;

            run.vals = xTextFileReader.readDataF("Tables/xPoints2.txt");
            if (run.pp <= 64) for (int i = 0; i < run.pp; i++)
                ps.print(xFormat.sprintf("%8d:  %10f\n", new xParam().put(i).put(run.vals[i][0])));

            run.initmeans = null;
            run.maxerr = MAXERR;
            run.nn = nn;
            run.cluster();

            if (run.clind != null) run.plotVals1D(plotBins); // null after a failed clustering
        } else if (debug == 2) {                        // example for 2D
            xnExpectationMaximizationF run = new xnExpectationMaximizationF();
            ps.println("debug multivariate EM, 2D:");
            ps.println("--------------------------");
            run.pp = 1024;
            run.mm = 2;
            int nn = 4;

            run.vals = xTextFileReader.readDataF("Tables/xPoints1.txt");
            if (run.vals != null) run.pp = run.vals.length;
            if (run.pp <= 64) for (int i = 0; i < run.pp; i++) {
                String tmp = xFormat.sprintf("%8d:  ", new xParam().put(i));
                for (int j = 0; j < run.mm; j++)
                    tmp += xFormat.sprintf("%10f  ", new xParam().put(run.vals[i][j]));
                ps.println(tmp);
            }

            run.initmeans = null;
            run.maxerr = MAXERR;
            run.nn = nn;
            run.cluster();

            if (run.clind != null) run.plotVals2D();
        } // others
    } // main

    // constructor
    // o *********
    public xnExpectationMaximizationF() {
    } // constructor (empty)

    public xnExpectationMaximizationF(double[][] vals, int nn) {
        // The double data is converted into new float arrays.
        this.vals = double2float(vals);
        this.nn = nn;
    }

    public xnExpectationMaximizationF(float[][] vals, int nn) {
        this.vals = vals;
        this.nn = nn;
    }

    public xnExpectationMaximizationF(double[][] vals, int nn, int anzThr) {
        this.vals = double2float(vals);
        this.nn = nn;
        this.anzThr = anzThr;
    }

    public xnExpectationMaximizationF(float[][] vals, int nn, int anzThr) {
        this.vals = vals;
        this.nn = nn;
        this.anzThr = anzThr;
    }

    public xnExpectationMaximizationF ( double[][] vals, int nn, double normValue, double[][] initmeans, int doKmeansMaxIter,
		    long randomSeed, int maxiter, double maxerr, int doLog ) {
	    this.vals = double2float ( vals );
	    this.nn = nn;
	    this.normValue = (float)normValue;
	    this.initmeans = double2float ( initmeans );
	    this.doKmeansMaxIter = doKmeansMaxIter;
	    this.randomSeed = randomSeed;
	    this.maxiter = maxiter;
	    this.maxerr = maxerr;
	    this.doLog = doLog;
    }

    public xnExpectationMaximizationF(float[][] vals, int nn, float normValue, float[][] initmeans, int doKmeansMaxIter,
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
    } // constructor

    public xnExpectationMaximizationF(double[][] vals, int nn, double normValue, double[][] initmeans, int doKmeansMaxIter,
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

    public xnExpectationMaximizationF(float[][] vals, int nn, float normValue, float[][] initmeans, int doKmeansMaxIter,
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
    } // constructor

    // method adapter
    // o *************
    // static clustering -> return: clind,ppps,mues,vars,weights,iter
    public static Object[] cluster(double[][] vals, int nn, double normValue, double[][] initmeans, int doKmeansMaxIter,
                                   long randomSeed, int maxiter, double maxerr, int doLog) {

        xnExpectationMaximizationF run = new xnExpectationMaximizationF();
        run.vals = double2float(vals);
        run.nn = nn;
        run.normValue = (float)normValue;
        run.initmeans = double2float(initmeans);
        run.doKmeansMaxIter = doKmeansMaxIter;
        run.randomSeed = randomSeed;
        run.maxiter = maxiter;
        run.maxerr = maxerr;
        run.doLog = doLog;
        run.cluster();
        // The result order is clind, ppps, mues, vars, weights, iter. iter is boxed as Integer.
        return (new Object[]{run.clind, run.ppps, run.mues, run.vars, run.weights, run.iter});
    } // cluster (class level)
    // -> return: clind,ppps,mues,vars,weights,iter

    public static Object[] cluster(double[][] vals, int nn, double normValue, double[][] initmeans, int doKmeansMaxIter,
                                   long randomSeed, int maxiter, double maxerr, int doLog, int anzThr) {

        xnExpectationMaximizationF run = new xnExpectationMaximizationF();
        run.vals = double2float(vals);
        run.nn = nn;
        run.normValue = (float)normValue;
        run.initmeans = double2float(initmeans);
        run.doKmeansMaxIter = doKmeansMaxIter;
        run.randomSeed = randomSeed;
        run.maxiter = maxiter;
        run.maxerr = maxerr;
        run.doLog = doLog;
        run.anzThr = anzThr;
        run.cluster();
        return (new Object[]{run.clind, run.ppps, run.mues, run.vars, run.weights, run.iter});
    } // cluster (class level)
    // -> return: clind,ppps,mues,vars,weights,iter

    public static Object[] cluster(float[][] vals, int nn, float normValue, float[][] initmeans, int doKmeansMaxIter,
                                   long randomSeed, int maxiter, double maxerr, int doLog) {
        xnExpectationMaximizationF run = new xnExpectationMaximizationF();
        run.vals = vals;
        run.nn = nn;
        run.normValue = normValue;
        run.initmeans = initmeans;
        run.doKmeansMaxIter = doKmeansMaxIter;
        run.randomSeed = randomSeed;
        run.maxiter = maxiter;
        run.doLog = doLog;
        run.maxerr = maxerr;
        run.cluster();
        return (new Object[]{run.clind, run.ppps, run.mues, run.vars, run.weights, run.iter});
    } // cluster (class level)
    // -> return: clind,ppps,mues,vars,weights,iter

    // conversion from double to float
    // o ************************************************	
    public static float[][] double2float ( double[][] vals ) {
	    // A null input returns null, so that optional initial means can pass through.
	    float[][] fvals = null;
	    if ( vals != null ) {
		    fvals = new float[vals.length][];
		    for ( int i = 0; i < vals.length; i++ ) {
			    fvals[i] = new float[vals[0].length];
			    for ( int j = 0; j < vals[i].length; j++ ) {
				    fvals[i][j] = (float) vals[i][j];
			    }
		    }
	    }
	    return ( fvals );
    } // o double2float

    // class level cluster method
    // o ************************
    public static Object[] cluster(float[][] vals, int nn, float normValue, float[][] initmeans, int doKmeansMaxIter,
                                   long randomSeed, int maxiter, double maxerr, int doLog, int anzThr) {
        // deliberate copy (for repeated experiments)
        float[][] fvals = new float[vals.length][vals[0].length];
        for (int i = 0; i < vals.length; i++)
            for (int j = 0; j < vals[i].length; j++)
                fvals[i][j] = vals[i][j];
        float[][] finitmeans = null;
        if (initmeans != null) {
            finitmeans = new float[initmeans.length][initmeans[0].length];
            for (int i = 0; i < initmeans.length; i++)
                for (int j = 0; j < initmeans[i].length; j++)
                    finitmeans[i][j] = initmeans[i][j];
        }
        //
        xnExpectationMaximizationF run = new xnExpectationMaximizationF();
        run.vals = fvals;
        run.nn = nn;
        run.normValue = normValue;
        run.initmeans = finitmeans;
        run.doKmeansMaxIter = doKmeansMaxIter;
        run.randomSeed = randomSeed;
        run.maxiter = maxiter;
        run.doLog = doLog;
        run.maxerr = maxerr;
        run.anzThr = anzThr;
        run.cluster();
        return (new Object[]{run.clind, run.ppps, run.mues, run.vars, run.weights, run.iter});
    } // cluster (class level)
    // -> return: Object[]{clind,ppps,mues,vars,weights,iter}

    // instance level cluster method
    // o ***************************
    public void cluster() { // arguments set by constructors
        initialize();
        if (doLog > 0) {
            ps.println("initialize:");
            printMueVarVals(true);
        } // if
        try {
            // Only run() is guarded. A singular covariance ends the run with a message, and the
            // result fields stay as they were. Exceptions from initialize() propagate.
            run();
        } catch (IllegalArgumentException iae) {
            ps.println("******** sorry, clustering failed... ******** " + iae);
            return;
        } // try-catch
        // Per-point posteriors are printed only for small data sets of up to 64 points.
        if (doLog > 0 && pp <= 64) for (int i = 0; i < pp; i++) {
            String tmp = xFormat.sprintf("ID%4d:%4d    pp: (", new xParam().put(i).put(clind[i]));
            ps.print(tmp);
            tmp = "";
            for (int j = 0; j < nn; j++)
                tmp += xFormat.sprintf("%12e, ", new xParam().put(ppps[i][j]));
            ps.println(tmp.substring(0, tmp.length() - 2) + " )");
        } // for-if
        if (doLog > 0) {
            ps.println("run:");
            printMueVarVals(false);
            ps.println("iterations: " + iter);
        } // if
    } // cluster (instance level)
    // -> void

    // initialize
    // o *************
    public void initialize() {
        pp = vals.length;
        mm = vals[0].length;
        // When initial means are given, they fix the number of clusters. nn is taken from
        // initmeans.length, whatever value was requested.
        if (initmeans != null) if (initmeans.length < nn) nn = initmeans.length;
        if (initmeans != null) {
            nn = initmeans.length;
            if (mm != initmeans[0].length)
                throw new IllegalArgumentException("illegal mean value dimensions " + initmeans[0].length + " instead of " + mm);
        }
        mues = new float[nn][mm];
        vars = new float[nn][mm][mm];
        weights = new float[nn];
        // normalize values onto normValue interval
        minmax = null;
        // Normalization replaces vals with a new scaled array. minmax stays null when normValue is
        // 0 or less, and run() then skips the back-mapping.
        if (normValue > 0.0f) {
            if (doLog > 0) ps.println("normalize data values");
            Object[] NvMv = normalize(vals, normValue);
            minmax = (float[]) NvMv[0];
            vals = (float[][]) NvMv[1];
        }
        // initialization
        // a) k-Means clustering
        if (doKmeansMaxIter > 0) {
            if (doLog > 0) ps.println("initialize EM by k-means clustering");
            KMeansF kmeans = new xBenchmarkedKMeansF(vals, nn, doKmeansMaxIter, randomSeed);
            kmeans.run();
            ClusterF[] cls = kmeans.getClusters();
            int[][] clInd = new int[cls.length][];
            for (int i = 0; i < clInd.length; i++)
                clInd[i] = cls[i].getMemberIndexes();
            // Assumes the k-means step returns at least nn clusters, each with members. Each
            // cluster's sample mean and covariance seed one Gaussian, with equal weights.
            for (int i = 0; i < nn; i++) {
                float[][] vals1 = new float[clInd[i].length][mm];
                for (int j = 0; j < clInd[i].length; j++)
                    for (int k = 0; k < mm; k++)
                        vals1[j][k] = vals[clInd[i][j]][k];
                Object[] mueVar = covar(vals1);
                weights[i] = 1.0f / nn;
                mues[i] = (float[]) mueVar[0];
                vars[i] = (float[][]) mueVar[1];
            }
        } else if ( initmeans != null ) { // b) initmeans
	        if ( doLog > 0 ) ps.println ( "initialize EM by provided mean values" );
	        // normalize the provided mean values like the data values
	        if ( minmax != null )
	        for ( int i = 0; i < nn; i++ )
		        for ( int j = 0; j < mm; j++ )
			        initmeans[i][j] = normValue * ( initmeans[i][j] - minmax[0] ) / ( minmax[1] - minmax[0] );
	        // weights / area
	        for ( int i = 0 ; i < nn; i++ ) {
		        weights[i] = 1f / nn; // evenly distributed
		        // covariance
		        int k0 = 0;
		        double minval = Double.MAX_VALUE;
		        // Moves the start mean onto the nearest data point, measured by squared Euclidean
		        // distance, and starts from an identity covariance.
		        for ( int k1 = 0; k1 < pp; k1++ ) {
			        double ddxx = 0.0;
			        for ( int k2 = 0; k2 < mm; k2++ ) {
				        ddxx += ( vals[k1][k2] - initmeans[i][k2] )*( vals[k1][k2] - initmeans[i][k2] );
			        }
			        if ( ddxx < minval ) {
				        k0 = k1;
				        minval = ddxx;
			        }
		        }
		        // nearest point as initial point
		        for ( int k2 = 0; k2 < mm; k2++ ) mues[i][k2] = vals[k0][k2];
		        vars[i] = unity(mm);
	        }
        } else { // c) random vals
            if (doLog > 0) ps.println("initialize EM by random mean values");
            // Distinct random point indices become the start means. uniqueVals only ends when nn
            // <= pp.
            int[] rClust = uniqueVals(nn, pp, randomSeed); // different vals
            for (int i = 0; i < nn; i++) {
                // weights
                weights[i] = 1.0f / nn;
                // covariance
                for (int j = 0; j < mm; j++)
                    mues[i][j] = vals[rClust[i]][j];
                vars[i] = unity(mm);
            } // for
        } // if
    } // initialize

    // run expectation maximization parameter optimization
    // o **************************************************
    public void run() {
        pp = vals.length;
        mm = vals[0].length;
        nn = weights.length;
        iter = 0;
        ppps = new float[pp][nn]; // [num points, num classes]
        // LL starts at Double.MAX_VALUE. This makes the first relative change about 1, so the
        // first pass always runs the maximization step whenever maxerr < 1.
        double oldLL, LL = Double.MAX_VALUE, errLL = -LL;
        do {
            if (doLog > 0 && iter % doLog == 0) {
                String tmp = xFormat.sprintf("Iteration %2d: LL = %12.6f\n", new xParam().put(iter).put(LL));
                ps.print(tmp);
            } // if

            // Expectation (class level density estimation, i.e. conditional probability)
            // ********************************
            oldLL = LL;
            if ( anzThr == 1 ) LL = logLikelihood(); // using a single thread
            else LL = logLikelihood(anzThr); // using anzThr threads
            // Convergence is measured as a relative change. If a previous sum were 0, this would
            // divide by zero.
            errLL = Math.abs((LL - oldLL) / oldLL);

            // Maximization ( mu_j, u_j, c_j optimization )
            // ******************************************

            // mue, Variance, weights optimization (covariance matrices)
            // ********************************
            if (errLL > maxerr && iter < maxiter) {
                for (int j = 0; j < nn; j++) {
	                  float[] ppp = new float[pp];
                    for (int k = 0; k < pp; k++)
                        ppp[k] = ppps[k][j];
	                  // M-step for cluster j. Each point is weighted by its posterior. The
	                  // returned sum of the weights, divided by pp, becomes the new mixture
	                  // weight. Because each posterior row sums to 1, the weights sum to 1.
	                  Object[] mueVar = covar(vals, ppp);
                    mues[j] = (float[]) mueVar[0];
	                  vars[j] = (float[][]) mueVar[1];
	                  float sum = (Float) mueVar[2];
                    weights[j] = sum / pp;
                } // for j
            } // if
            iter++;
        } while (errLL > maxerr && iter < maxiter);

        // classes
        clind = new int[pp];
        for (int i = 0; i < pp; i++) {
            // Posteriors are never negative, so starting at -1 lets any non-NaN value win. A point
            // whose posteriors are all NaN keeps cluster index -1.
            double maxVal = -1.0;
            clind[i] = -1;
            for (int j = 0; j < nn; j++)
                if (!Float.isNaN(ppps[i][j]))
                    if (ppps[i][j] > maxVal) {
                        maxVal = ppps[i][j];
                        clind[i] = j;
                    }// j
        } // i
        // clind2clustind leaves a point with index -1 out of every cluster.
        clustInd = clind2clustind(clind);

        // denormalize ( normValue <-> threshold, mues, vars(s) )
        // o *****************************************************
        if (minmax != null) {
	          float min = minmax[0];
            float max = minmax[1];
	          float nv = normValue;
            for (int i = 0; i < nn; i++)
                for (int j = 0; j < mm; j++) {
                    mues[i][j] = (mues[i][j] / nv) * (max - min) + min;
                    for (int k = 0; k < mm; k++) {
                        vars[i][j][k] *= ((max - min) / nv) * ((max - min) / nv);
                    } // for k
                } // for i,j
        } // if
    } // run

    // F U N C T I O N:  transform clind to clustInd instance
    // result: for each cluster the indexes of its members
    // **********************************************************
    public static int[][] clind2clustind(int[] vals) {
        // o index for array creation
        int indArrDim = 0;
        for (int i = 0; i < vals.length; i++)
            if (vals[i] > indArrDim) indArrDim = vals[i];
        indArrDim++;
        // o count class members  (and find number of classes)
        int[] count = new int[indArrDim];
        for (int i = 0; i < vals.length; i++)
            if (vals[i] >= 0) count[vals[i]]++; // -1: in no cluster
        int[][] clustInd = new int[indArrDim][];
        for (int i = 0; i < indArrDim; i++)
            clustInd[i] = new int[count[i]];
        // o fill in the member indexes
        int[] pos = new int[indArrDim];
        for (int i = 0; i < vals.length; i++) if (vals[i] >= 0) {
            clustInd[vals[i]][pos[vals[i]]] = i;
            pos[vals[i]]++;
        } // for i
        return (clustInd);
    } // clind2clustind

	// normalize F U N C T I O N
	// o ***********************
	public static Object[] normalize(float[][] vals, float normValue) {
		// One min and max over all dimensions, so every axis gets the same scale. For example,
		// values from 2 to 6 with normValue 1 map 4 to 0.5. If all values are equal, the result is
		// 0/0, i.e. NaN.
		float min = Float.MAX_VALUE;
		float max = -Float.MAX_VALUE;
		for (int i = 0; i < vals.length; i++)
			for (int j = 0; j < vals[i].length; j++) {
				min = vals[i][j] < min ? vals[i][j] : min;
				max = vals[i][j] > max ? vals[i][j] : max;
			}
		float[][] nVals = new float[vals.length][];
		for (int i = 0; i < vals.length; i++) {
			nVals[i] = new float[vals[i].length];
			for (int j = 0; j < vals[i].length; j++)
				nVals[i][j] = normValue * (vals[i][j] - min) / (max - min);
		} // for i, j
		return (new Object[]{new float[]{min, max}/*ret[0]*/, nVals/*ret[1]*/});
	} // normalize

    // U N I Q U E   V A L S
    // o ********************

    // choose num different random numbers out of 0...max-1 (each number only once!)
    public final static int[] uniqueVals(int num, int max, long seed) {
        Random rn = new Random(seed);
        int[] vals = new int[num];
        for (int i = 0; i < num; i++) {
            boolean isNew = true;
            do {
                // draw value and "isNew = false" when already in vals
                isNew = true; // new number
                int val = rn.nextInt(max);
                for (int j = 0; j < i && isNew; j++)
                    if (vals[j] == val) isNew = false;
                if (isNew) vals[i] = val;
            } while (!isNew);
        } // for i
        return (vals);
    } // uniqueVals

    // likelihood for Thread
    // o *******************
    private static class LogLikelihoodThread extends Thread {
        /**
         * Holds one thread's share of the E-step. It works on the shared arrays but touches only
         * the rows startEnd[0] to startEnd[1]-1.
         */
        public int pp, mm, nn;
        public float[][] vals;                 // values to be clustered
        public float[][] ppps;                   // posterior probabilities, i.e. relative density values
        public float[][] mues;                    // mues for each cluster
        public float[][][] vars;             // variance for each cluster
        public float[] weights;                 // weights for each cluster
        public int[] startEnd;

        public double likelihood;
        public RuntimeException failure; // thrown in this thread, handed on to the caller after join()

	      private final xnExpectationMaximizationF outer;

		  // constructor
	      public LogLikelihoodThread(xnExpectationMaximizationF outer, float[][] vals, float[][] ppps, float[][] mues, float[][][] vars, float[] weights, int[] startEnd) {
		        this.outer = outer;
		        pp = vals.length;
            mm = vals[0].length;
            nn = weights.length;
            this.vals = vals;
            this.ppps = ppps;
            this.mues = mues;
            this.vars = vars;
            this.weights = weights;
            this.startEnd = startEnd;
		  } // constructor LogLikelihoodThread
	
          // run
          // o ***
          public void run() {
              // The partial sum, or the failure, is read by the caller only after join().
              try {
                  likelihood += logLikelihood();
              } catch (RuntimeException e) {
                  failure = e;
              }
          } // run

          // log-likelihood of the points startEnd[0]...startEnd[1]-1
          // o ****************************************
          private double logLikelihood() {
              double LL = 0.0;
              for (int i = startEnd[0]; i < startEnd[1]; i++) {
                  // The row is replaced rather than reused. This is needed because the caller
                  // allocates only the outer array.
                  ppps[i] = new float[nn];
                  LL += density(vals[i], ppps[i]);
              } // if
              return (LL);
          } // logLikelihood
	
          // cumulation density; posterior probabilities are stored in post (if not null)
          // o ************************************************************
          public double density(float[] val, float[] post) { // cumulation density
              double sum = 0.0;
              if (post != null) {
                  // With one dimension, the scalar formula avoids the determinant and matrix
                  // inversion.
                  if (mm == 1) for (int i = 0; i < nn; i++) {
                      float weightedDensity = weights[i] * xnExpectationMaximizationF.densityOfGaussian(val[0], mues[i][0], vars[i][0][0]);
                      post[i] = weightedDensity;
                      sum += weightedDensity;
                  } // if for i
                  else for (int i = 0; i < nn; i++) {
                      float weightedDensity = weights[i] * xnExpectationMaximizationF.densityOfGaussian(val, mues[i], vars[i]);
                      post[i] = weightedDensity;
                      sum += weightedDensity;
                  } // if-else for i
                  for (int i = 0; i < nn; i++)
                      post[i] = (float) (post[i] / sum);
              } else {
                  if (mm == 1) for (int i = 0; i < nn; i++)
                      sum += (weights[i] * xnExpectationMaximizationF.densityOfGaussian(val[0], mues[i][0], vars[i][0][0]));
                  else for (int i = 0; i < nn; i++)
                      sum += (weights[i] * xnExpectationMaximizationF.densityOfGaussian(val, mues[i], vars[i]));
              } // if

              return (sum);
          } // cumulation density
	}
	
	/**
	 * Splits the points into anzThr contiguous ranges. Each thread writes only its own rows of the
	 * shared ppps array, so no locking is needed.
	 */
	private double logLikelihood ( int anzThr ) {
		  this.anzThr = anzThr;
		  // A value of 0 or less means one thread per available processor. The result is stored
		  // back into the field, so later iterations reuse that count.
		  if ( this.anzThr <= 0 ) this.anzThr = Runtime.getRuntime().availableProcessors(); 
		  LogLikelihoodThread[] logLiTh = new LogLikelihoodThread[this.anzThr];
		  double LL = 0.0;
		  ppps = new float[pp][];                                  
		  // calculations in threads
		  for ( int i = 0; i < this.anzThr; i++ ) {
			  // The product is formed in long so that pp*i cannot overflow int. For example, pp =
			  // 10 and anzThr = 3 give the ranges [0,3), [3,6) and [6,10). Together they cover
			  // every point exactly once.
			  int[] startEnd = new int[] { (int) ( ( (long) pp )*i / this.anzThr ), (int) ( ( (long) pp )*( i + 1 ) / this.anzThr ) };
			  // pp*i/anzThr, pp*(i+1)/anzThr
			  logLiTh[i] = new LogLikelihoodThread ( this, vals, ppps, mues, vars, weights, startEnd );
			  logLiTh[i].start();
		  } // for-start
		  // wait for finishing threads + summation
		  try {
			  // All threads must have finished before their partial sums are read and before ppps
			  // is used by the maximization step.
			  for ( int i = 0; i < this.anzThr; i++ ) logLiTh[i].join();
		  } catch ( InterruptedException e ) { Thread.currentThread().interrupt(); throw new IllegalArgumentException ( "interrupted", e ); }
		  for ( int i = 0; i < this.anzThr; i++ ) if ( logLiTh[i].failure != null ) throw logLiTh[i].failure;
		  for ( int i = 0; i < this.anzThr; i++ ) LL += logLiTh[i].likelihood;
		  return ( LL ); 
	  } // logLikelihood(Thread)

    private double logLikelihood() {
        double LL = 0.0;
        ppps = new float[pp][];
        for (int i = 0; i < pp; i++) {
            ppps[i] = new float[nn];
            LL += density(vals[i], ppps[i]);
        }
        return (LL);
    } // logLikelihood

    // cumulation density; posterior probabilities are stored in post (if not null)
    // o ************************************************************
    public float density(float[] val, float[] post) {
        float sum = 0.0f;
        if (post != null) {
            if (mm == 1) for (int i = 0; i < nn; i++) {
                float weightedDensity = weights[i] * xnExpectationMaximizationF.densityOfGaussian(val[0], mues[i][0], vars[i][0][0]);
                post[i] = weightedDensity;
                sum += weightedDensity;
            } // if for i
            else for (int i = 0; i < nn; i++) {
                float weightedDensity = weights[i] * xnExpectationMaximizationF.densityOfGaussian(val, mues[i], vars[i]);
                post[i] = weightedDensity;
                sum += weightedDensity;
            } // if-else for i
            for (int i = 0; i < nn; i++)
                post[i] /= sum;
        } else {
            if (mm == 1) for (int i = 0; i < nn; i++)
                sum += weights[i] * xnExpectationMaximizationF.densityOfGaussian(val[0], mues[i][0], vars[i][0][0]);
            else for (int i = 0; i < nn; i++)
                sum += weights[i] * xnExpectationMaximizationF.densityOfGaussian(val, mues[i], vars[i]);
        } // if

        return (sum);
    } // density

	// density of Gaussian
    // o *****************
    public static float densityOfGaussian(float x, float mue, float sig) {
        // sig is a variance, not a standard deviation. For example, x = mue and sig = 1 give
        // 1/sqrt(2*pi), which is about 0.3989.
        return 1.0f / (float)Math.sqrt(2*Math.PI*sig) * (float)Math.exp(-(x-mue)*(x-mue)/(2.0*sig));
    } // density of Gaussian (one-dimensional)

    /**
     * Multivariate normal density with covariance matrix vars. For the 2-D identity covariance at
     * x = mue, the value is 1/(2*pi), which is about 0.159. A singular vars leads invert() to
     * throw.
     */
    public static float densityOfGaussian(float[] vals, float[] mues, float[][] vars) {
        float det = determinant(vars);
        int mx = vals.length;
        // formula for high-dimensional case
        float[][] difference = subtract(new float[][]{vals}, new float[][]{mues});
        // (x - mue) * inverse(var) * (x - mue)^T
        float[][] diffInvVar = multiply(difference, multiply(invert(vars), transpose(difference)));
        return 1.0f /
                 (float) ( Math.pow ( 2.0*Math.PI, mx/2.0 )*Math.sqrt(det) ) * (float)Math.exp(-diffInvVar[0][0]/2.0);
    } // density of Gaussian (multi-dimensional)

    // TEST: randommized point generations
    // o *********************************

    // set random number corresponding to given sigma values for each class
    public void generateRandomPoints(int num, int mm, int k, float varAvg, float varPlusAvg, boolean iniVals) {
        this.pp = num;
        this.mm = mm;
        this.nn = k;

        // Unseeded, so the generated points differ on every call.
        Random rn = new Random();
        // mues
        float[][] mues = new float[k][mm];
        for (int i = 0; i < k; i++)
            for (int j = 0; j < mm; j++)
                mues[i][j] = varAvg * rn.nextFloat();
        // variances
        float[][] sigmas = new float[k][mm];
        for (int i = 0; i < k; i++)
            for (int j = 0; j < mm; j++)
                sigmas[i][j] = varPlusAvg * rn.nextFloat();

        // areas
        float[] areas = new float[k];
        for (int i = 0; i < k; i++)
            areas[i] = rn.nextFloat();

        // print class values
        if (iniVals) {
            for (int i = 0; i < k; i++) {
                String tmpS = xFormat.sprintf("mean %3d:  ", new xParam().put(i));
                for (int j = 0; j < mm; j++) {
                    tmpS += xFormat.sprintf("%10f (%10f )  ", new xParam().put(mues[i][j]).put(sigmas[i][j]));
                } // if(mm)
                ps.println(tmpS.trim());
            } // if(i) for classes
            ps.println();
        }

        // summation for area value
        float[] valPlusAreas = new float[k];
        // Normalizes the random areas to sum to 1 and accumulates them. For example, 0.2, 0.5 and
        // 0.3 become 0.2, 0.7 and 1.0, so r = 0.65 selects class 1.
        float sumAreas = 0.0f;
        for (int i = 0; i < k; i++)
            sumAreas += areas[i];
        //
        for (int i = 0; i < k; i++)
            areas[i] /= sumAreas;
        // cumulated
        float currAreaVal = 0.0f;
        for (int j = 0; j < k; j++) {
            currAreaVal += areas[j];
            valPlusAreas[j] = currAreaVal;
        } // j

        // distribute the points to the classes
        // o **********************************
        vals = new float[num][mm];
        for (int i = 0; i < num; i++) {
            float r = rn.nextFloat();
            int index = 0;
            // The index < k-1 bound keeps the last class as the fallback when float rounding
            // leaves the final cumulative value just under r.
            while (valPlusAreas[index] < r && index < k-1)
                index++;
            // random distribution
            for (int j = 0; j < mm; j++)
                vals[i][j] = mues[index][j] + (float)(rn.nextGaussian()*Math.sqrt(sigmas[index][j]));
        } // for i
    } // generateRandomPoints

    // plotVals from cluster results 1D
    // o ******************************

    // 1-D
    public void plotVals1D(int bins) {
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (int i = 0; i < pp; i++) {
            min = vals[i][0] < min ? vals[i][0] : min;
            max = vals[i][0] > max ? vals[i][0] : max;
        }
        // X,Y
        double[][] X = new double[bins][nn+1];
        double[][] Y = new double[bins][nn+1];
        for (int i = 0; i < bins; i++)
            for (int j = 0; j < nn+1; j++)
                X[i][j] = min + ((max - min)*i/bins);
        // X,Y
        for (int i = 0; i < pp; i++) {
            // Maps a value to bin 0...bins-1. For example, with bins = 128, the midpoint gives
            // round(63.5) = 64.
            int vi = (int) Math.round((bins-1)*(vals[i][0] - min) / (max - min));
            Y[vi][clind[i]+1]++;
            Y[vi][0]++;
        }
        // Column 0 counts all points and the other columns count the points per cluster. After
        // subtraction it must be 0. Any other value is reported.
        for (int i = 0; i < bins; i++) {
            float sum1 = 0.0f;

            for (int j = 1; j <= nn; j++)
                sum1 += Y[i][j];
            Y[i][0] -= sum1;

            if (Y[i][0] != 0.0)
                ps.println("wrong at " + i + ": " + Y[i][0]);
        }
        xPlot plot = new xPlot("EM clustering");
        plot.unitX = "x";
        plot.unitY = "y";
        plot.labels = null;
        plot.labPos = -1;
        plot.doGrid = true;
        plot.plotBullets = false;
        plot.frame.setThick(2);
        plot.plotVals(X, Y);
        plot.frame.setSize(700, 700);
        plot.frame.exitOnClose = true;
        for (int i = 0; i < 1000; i++)
            plot.frame.setLocation(20, 20);
    } // plotVals

    // *****
    // 2-D
    // *****
    public void plotVals2D() {
        double[][] X = new double[pp][nn+1];
        double[][] Y = new double[pp][nn+1];
        for (int i = 0; i < pp; i++) {
            X[i][clind[i]+1] = vals[i][0];
            Y[i][clind[i]+1] = vals[i][1];
        }
        xPlot plot = new xPlot("EM clustering");
        plot.unitX = "x";
        plot.unitY = "y";
        plot.labels = null;
        plot.labPos = -1;
        plot.doGrid = true;
        plot.plotBullets = true;
        plot.frame.setThick(5);
        plot.plotVals(X, Y);
        plot.frame.setSize(700, 700);
        plot.frame.exitOnClose = true;
        for (int i = 0; i < 1000; i++)
            plot.frame.setLocation(20, 20);
    } // plot 2D

    public void printMueVarVals(boolean normalized) {
        float min, max, norm;
        min = 0.0f;
        max = 1.0f;
        norm = 1.0f;
        // Without normalization, min = 0, max = 1 and norm = 1 make the back-mapping below leave
        // the values unchanged.
        if (minmax != null) {
            if (normalized) {
                // values are still normalized: denormalize for output
                min = minmax[0];
                max = minmax[1];
                norm = normValue;
            }
        } // minmax==null
        String tmp;
        if (mm == 1) {
            for (int i = 0; i < nn; i++) {
                // The variance is mapped back by the square of the coordinates' scale factor.
                tmp = xFormat.sprintf("Weight = %9.6f mue = %9.6f var = %9.6f\n", new xParam().put(weights[i]).put(mues[i][0] / norm * (max - min) + min).put(vars[i][0][0] * Math.pow((max - min) / norm, 2.0)));
                ps.print(tmp);
            }
        } else {
            for (int i = 0; i < nn; i++) {
                double[] row = new double[mm];
                for (int j = 0; j < mm; j++)
                    row[j] = mues[i][j] / norm * (max - min) + min;
                tmp = xFormat.sprintf("Weight = %9.6f mue = %s var = ", new xParam().put(weights[i]).put(toString(row)));
                ps.print(tmp);
                // indentation for the following rows
                int lengthTmp = tmp.length();
                String tmp2 = "";
                for (int j = 0; j < lengthTmp; j++)
                    tmp2 += " ";
                // for mm
                for (int j = 0; j < mm; j++) {
                    for (int k = 0; k < mm; k++) {
                        row[k] = vars[i][j][k] * Math.pow((max - min) / norm, 2.0);
                    } // for k
                    if (j == 0)
                        tmp = xFormat.sprintf("%s\n", new xParam().put(toString(row)));
                    else tmp = xFormat.sprintf("%s%s\n", new xParam().put(tmp2).put(toString(row)));
                    ps.print(tmp);
                } // for j
            } // for i
        } // if mm==1
    } // printMueVarVals

    // Matlab like output of a vector
    // ********************************************
    public static String toString(double[] val) {
        // Formats the values with ", " between them. The array must not be empty, because the
        // trailing two characters are cut off.
        int n = val.length;
        String res = "";
        for (int i = 0; i < n; i++)
            res += xFormat.sprintf("%9.6f, ", new xParam().put(val[i]));
        return (res.substring(0, res.length() - 2));
    } // toString

    // Matlab like output of a matrix (one row per line)
    // o **************************************************************
    public static String toString ( float[][] val ) {
	    // One line per row. The trailing newline is removed.
	    int m = val[0].length;
	    int n = val.length;
	    String res = "";
	    for ( int i = 0; i < n; i++ ) {
		    for ( int j = 0; j < m; j++ ) res += xFormat.sprintf("%9.6f, ",new xParam().put(val[i][j]));
		    res = res.substring(0, res.length()-2) +"\n";
	    } // for i
	    return ( res.substring(0, res.length()-1) );
    } // toString


    // MATRIX OPERTATIONS
    // ******************
    //
    // mue mean value and variance
    // ********************************
    public static Object[] covar(float[][] vals) {
        // Unweighted sample mean and covariance, dividing by n - 1. A single row therefore gives
        // 0/0 in the covariance.
        int n = vals.length;
        int m = vals[0].length;
        // test dimensions
        for (int i = 0; i < n; i++)
            if (m != vals[i].length)
                throw new IllegalArgumentException("illegal matrix dimensions " + vals[i].length + " instead of " + m);

        // mue optimization
        float[] mue = new float[m];
        for (int i = 0; i < m; i++) {
            float val1 = 0.f;
            for (int j = 0; j < n; j++)
                val1 += vals[j][i];
            mue[i] = val1 / n;
        } // for i
        // var optimization
        float[][] var = new float[m][m];
        for (int i = 0; i < m; i++) {
            for (int j = 0; j < m; j++) {
                float val = 0.f;
                for (int k = 0; k < n; k++)
                    val += (vals[k][j] - mue[j]) * (vals[k][i] - mue[i]);
                var[i][j] = val / (n - 1f);
            } // for k
        } // for j
        return (new Object[]{mue, var});
    } // covar
	
	// weighted variant of covar, additionally returns the sum of the weights
    public static Object[] covar(float[][] vals, float[] ppp) {
        int n = vals.length;
        int m = vals[0].length;
        // test dimensions
        for (int i = 0; i < n; i++)
            if (m != vals[i].length)
                throw new IllegalArgumentException("illegal matrix dimensions " + vals[i].length + " instead of " + m);

        // mue optimization
        float weight = 0.0f;
        for (int i = 0; i < n; i++)
            weight += ppp[i];
        float[] mue = new float[m];
        for (int i = 0; i < m; i++) {
            float val1 = 0.f;
            for (int j = 0; j < n; j++)
                val1 += ppp[j] * vals[j][i];
            mue[i] = val1 / weight;
        } // for i
        // var optimization
        float[][] var = new float[m][m];
        for (int i = 0; i < m; i++) {
	          for (int j = 0; j < m; j++) {
		            float val = 0.f;
		            for (int k = 0; k < n; k++)
			              val += ppp[k] * (vals[k][j] - mue[j]) * (vals[k][i] - mue[i]);
                var[i][j] = val / (weight);
	          } // for k
        } // for j
        return (new Object[]{mue, var, weight});
    } // covar

  
    /**
     * m x m identity matrix, used as the starting covariance.
     */
    public static float[][] unity(int m) {
	    float[][] res = new float[m][m];
	    for ( int i = 0; i < m; i++ ) res[i][i] = 1.0f;
	    return ( res );
    } // unity

    public static float[][] subtract ( float[][] vals1, float[][] vals2 ) {
        int m1 = vals1[0].length;
        int n1 = vals1.length;
        int m2 = vals2[0].length;
        int n2 = vals2.length;
        // Element-wise difference. Both matrices must have the same shape.
        if ( m1 != m2 ) throw new IllegalArgumentException("illegal horizontal matrix dimensions "+m1+" != "+m2);
        if ( n1 != n2 ) throw new IllegalArgumentException("illegal vertical matrix dimensions "+n1+" != "+n2);
            float[][] res = new float[n1][m1];
	      // m2 = m1
	      for ( int i = 0; i < n1; i++ )
		      for ( int j = 0; j < m2; j++ )
			      res[i][j] = vals1[i][j] - vals2[i][j];
        return ( res );
    } // subtract

    public static float[][] multiply ( float[][] vals1, float[][] vals2 ) {
        float[][] res = null;
        int m1 = vals1[0].length;
        int n1 = vals1.length;
        int m2 = vals2[0].length;
        int n2 = vals2.length;
        // The result is n1 x m2. The inner dimensions must match.
        if ( m1 != n2 ) throw new IllegalArgumentException("illegal matrix dimensions");
        else {
		        res = new float[n1][m2];
		        for ( int i = 0; i < n1; i++ ) {
			        for ( int j = 0; j < m2; j++ ) {
				        float sum = 0.f;
				        for ( int k = 0; k < m1; k++ ) sum += vals1[i][k]*vals2[k][j];
				        res[i][j] = sum;
			        } // j
		        } // i
        } // exept
        return ( res );
    } // multiply

    public static float[][] transpose ( float[][] vals ) {
	    int m = vals[0].length;
	    int n = vals.length;
	    float[][] res = new float[m][n];
	    for ( int i = 0; i < n; i++ )
		    for ( int j = 0; j < m; j++ ) res[j][i] = vals[i][j];
	    return ( res );
    } // transpose
  
    // o determinant by expansion along the first column
    // o **************************
    public static float determinant ( float[][] vals ) {
        // Cofactor expansion along the first column, with alternating sign d. The cost grows
        // factorially with the size. For a 2x2 matrix [[a,b],[c,d]] the result is a*d - c*b.
        float res = 0.0f;
        int m = vals[0].length;
        int n = vals.length;
        if ( m == 1 && n == 1 ) return ( vals[0][0] );
        else {
		        int d=1;
		        for ( int i = 0; i < n; i++ ) {
			        float[][] vals2 = getSubmatrix ( vals, i );
			        res += d*vals[i][0]*determinant(vals2);
			        d *= -1;
		        } // i
        } // if
        return ( res );
    } // determinant

    // submatrix without row ind and without the first column
    public static float[][] getSubmatrix(float[][] vals, int ind) {
        // Drops row ind and column 0. For a 3x3 matrix and ind = 1, rows 0 and 2 are kept with
        // columns 1 and 2.
        int m = vals[0].length;
        int n = vals.length;
        float[][] res = new float[n-1][m-1];

        for (int i = 0; i < ind; i++)
            for (int j = 0; j < m-1; j++)
                res[i][j] = vals[i][j+1];

        for (int i = ind; i < n-1; i++)
            for (int j = 0; j < m-1; j++)
                res[i][j] = vals[i+1][j+1];
        return (res);
    } // getSubmatrix


    // Gauss-Jordan inversion with pivot search
    // throws IllegalArgumentException, if no pivot element is found
    // *******************************************************************
    public static float[][] invert(float[][] vals) {
        // Gauss-Jordan inversion done in place on a copy, so the caller's matrix is left
        // unchanged. For each step it picks the first unused column in the current row whose entry
        // is at least 1e-9 in magnitude. At the end it undoes the row and column order caused by
        // that pivot choice.
        int m = vals[0].length;
        int n = vals.length;
        if (m != n) throw new IllegalArgumentException("illegal matrix dimensions (" + m + ", " + n + ")");
        float[][] b = new float[n][m];
        int N = m < n ? m : n; // min(m,n);
        // copy
        for (int i = 0; i < n; i++)
            for (int j = 0; j < m; j++)
                b[i][j] = vals[i][j];

        // rpivko holds 0 while a column is free. Otherwise it holds the step number plus one, so
        // that 0 can mean "unused" even for step 0. The entries are shifted back to 0...m-1 after
        // elimination.
        int[] rpivko = new int[N]; // per column: 1 + step of its pivot (0 = not yet used)
        int[] cpivko = new int[N]; // per step: pivot column
        for (int i = 0; i < N; i++) {
            rpivko[i] = 0;
            cpivko[i] = 0;
        }// i
        for (int i = 0; i < N; i++) {// rows
            int r = i;
            int c = 0;  // cols
            while (c < m && (rpivko[c] != 0 || Math.abs(b[r][c]) < 1.e-09)) c++;
            // If no usable pivot is found in this row, the matrix is treated as singular. The
            // exception propagates up to cluster(), which catches it and stops the run.
            if (c == N)
                throw new IllegalArgumentException("matrix is not invertable\n" + toString(vals));
            rpivko[c] = i + 1;
            cpivko[i] = c;
            // Classic exchange step. The pivot becomes its reciprocal, the pivot row is scaled by
            // its negative, the remaining entries are updated, and finally the pivot column is
            // scaled.
            b[r][c] = 1.0f / b[r][c];
            for (int k = 0; k < m; k++) {
                if (k != c) {
                    b[r][k] = -b[r][k] * b[r][c];
                }// if
            } // k
            for (int k = 0; k < n; k++) {
                for (int l = 0; l < m; l++) {
                    if (l != c && k != r) {
                        b[k][l] = b[k][l] + b[r][l] * b[k][c];
                    }// if
                } // l
            } // k
            for (int k = 0; k < n; k++) {
                if (k != r) b[k][c] *= b[r][c];
            } // k
        } // i
        // now sort the pivoks of row and coli
        for (int i = 0; i < m; i++)
            rpivko[i]--; // make entries of pivko run from 0 to m-1
        // Permutes rows back into natural order, using the recorded pivot positions of each
        // column.
        for (int i = 0; i < n; i++) {
            if (rpivko[i] != i) {
                int j = i + 1;
                while (rpivko[j] != i) j++;   // search for pivot element

                for (int k = 0; k < m; k++) {
                    float d = b[i][k];
                    b[i][k] = b[rpivko[i]][k];
                    b[rpivko[i]][k] = d;
                } // for(k), interchange rows
                int k = rpivko[i];
                rpivko[i] = rpivko[j];
                rpivko[j] = k;

            } // if, correct row index
        } // for(i), normalisation
        // Permutes columns back in the same way, using the pivot column recorded for each step.
        for (int i = 0; i < m; i++) {
            if (cpivko[i] != i) {
                int j = i + 1;
                while (cpivko[j] != i) j++; // search for pivot element
                for (int k=0; k<n; k++) {
                    float d = b[k][i];
                    b[k][i] = b[k][cpivko[i]];
                    b[k][cpivko[i]] = d;
                } // for(k)      interchange columns
                int k = cpivko[i];
                cpivko[i] = cpivko[j];
                cpivko[j] = k;
            } // if
        } // i,j
        return ( b );
    } // invert
}
