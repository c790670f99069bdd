package xjava.cluster;

/**
 * The k-means of {@link xBenchmarkedKMeansF} on data [dims][points]: the data is handed on
 * transposed, so the member indexes are point indexes.
 */
public class xBenchmarkedKMeansRevF extends xBenchmarkedKMeansF {

 public xBenchmarkedKMeansRevF(float[][] vals, int k, int maxIterations, long randomSeed) {
  super(xnExpectationMaximizatRevF.transpose(vals), k, maxIterations, randomSeed);
 }
}
