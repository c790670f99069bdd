package xjava.cluster;

/**
 * One cluster of a k-means clustering: the indexes of its member points.
 */
public class ClusterF {

 private final int[] memberIndexes;

 public ClusterF(int[] memberIndexes) {
  this.memberIndexes = memberIndexes;
 }

 /** @return the indexes of the member points within the clustered data */
 public int[] getMemberIndexes() {
  return memberIndexes;
 }
}
