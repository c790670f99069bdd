package xjava.cluster;

/**
 * A k-means clustering: run() clusters the data, getClusters() gives the clusters found.
 */
public interface KMeansF {

 /** clusters the data */
 void run();

 /** @return the clusters of the last run() */
 ClusterF[] getClusters();
}
