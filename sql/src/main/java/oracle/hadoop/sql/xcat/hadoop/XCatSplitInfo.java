/*
 * Holds one split's placement data: the split and its Base64 form, its length, its host names, a
 * label, a scheduling weight and an assigned flag. The constructor builds the host list and sets
 * numHosts from it. The setters can later replace these values, and compareTo orders entries by
 * weight.
 */
package oracle.hadoop.sql.xcat.hadoop;

public class XCatSplitInfo implements Comparable<XCatSplitInfo>
{
  private String label;
  private long weight;
  private long length;
  private int numHosts;
  private java.util.ArrayList<String> hosts;
  private String opaqueSplit;
  private XCatSplit split;
  /**
   * Starts false and changes only through setAssigned.
   */
  private boolean assigned = false;

  public XCatSplitInfo() {}

  public int compareTo(XCatSplitInfo other) 
  { 
    // Orders by descending weight, so weights 5, 9 and 7 sort as 9, 7, 5, and equal weights
    // compare as 0.
    return (weight < other.getWeight()) ? 1 : (weight == other.getWeight()) ? 0 : -1; 
  }

  public XCatSplitInfo(XCatSplit split, long length, String[] hp, String opaqueSplit) {
    this.split = split;
    this.length = length;
    this.opaqueSplit = opaqueSplit;

    // Null entries are dropped, and numHosts counts only the names kept. For example, {"a", null,
    // "b"} gives two hosts. A null array gives an empty list.
    if (null != hp)  {
      final int hlen = hp.length;

      this.hosts = new java.util.ArrayList<String>(hlen);

      for (int i=0 ; i < hlen ; i++) {
        final String hostName = hp[i];

        if (null != hostName) {
          this.hosts.add(hostName);
        }
      }
    } else {
      this.hosts = new java.util.ArrayList<String>(0);
    }

    numHosts = this.hosts.size(); 
  }
  public XCatSplit getSplit() { return split; }
  public long getLength() { return length; }
  public int  getNumHosts() { return numHosts; }
  public java.util.ArrayList<String> getHosts() { return hosts; }
  public String getOpaqueSplit() { return opaqueSplit; }

  public void setLabel(String label) { this.label = label; }
  public String getLabel() { return label; }

  public void setNumHosts(int h) { this.numHosts = h; }
  /**
   * Appends to the list, creating it if needed, but leaves numHosts as it was; setNumHosts sets
   * that count separately.
   */
  public void setHost(String host) { if (hosts == null) hosts = new java.util.ArrayList<String>(); hosts.add(host); }
  /**
   * Keeps the given list itself and sets numHosts from its current size. A null list throws a
   * NullPointerException.
   */
  public void setHosts(java.util.ArrayList<String> h) { this.hosts = h; this.numHosts = h.size(); }
  public void setSplit(XCatSplit split) { this.split = split; }
  public void setLength(long l) { this.length = l; }
  public void setOpaqueSplit(String s) { this.opaqueSplit = s; }
  public long getWeight() { return weight; }
  public void setWeight(long w) { this.weight = w; }

  public void setAssigned(boolean b) {
    assigned = b;
  }

  public boolean isAssigned() { return assigned; }

}
