/*
 * A running count of samples and their sum. TaskMetrics keeps one per METRIC, into which ended
 * subtasks feed their counters, and NonOverlappingIntervalTally keeps one of interval durations.
 * Merging another tally adds its count and sum.
 */
package oracle.hadoop.sql.metrics;

public class Tally {

	private long numSamples = 0L;
	private long sum = 0L;

	public void update(long value) {
		numSamples++;
		sum += value;
	}

	public void update(Tally other) {
		numSamples += other.numSamples;
		sum += other.sum;
	}

	public long getNumSamples() {
		return numSamples;
	}

	public long getSum() {
		return sum;
	}
}
