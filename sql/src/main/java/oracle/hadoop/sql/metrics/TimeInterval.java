/*
 * Measures wall-clock intervals in milliseconds, opened on construction and closed once by end(),
 * and aggregates closed intervals into tallies. NonOverlappingIntervalTally keeps the earliest
 * start, the latest stop and a Tally of each interval's length, so overlaps are counted twice in
 * covered time. OverlappingIntervalTally instead keeps a TreeSet of disjoint merged intervals, so
 * covered time is the length of their union. Tallies merge only with tallies of their own kind.
 */
package oracle.hadoop.sql.metrics;

import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

/* A general time interval, represented using a half open interval of
 * [begin,end). This interval is initialized using the current time when
 * the object is created. Its endpoint is set when the end method is called.
 * Querying the length of the object prior to an end() invocation results in an error. 
 */
public class TimeInterval {

	private final long begin;
	/**
	 * Null while open; hasEnded, end and duration all key off this.
	 */
	private Long end = null;

	private TimeInterval(long begin0) {
		begin = begin0;
	}

	/**
	 * Copies both ends so OverlappingIntervalTally can stretch its stored copy without touching
	 * the caller's interval.
	 */
	private TimeInterval(TimeInterval other) {
		begin = other.begin;
		end = other.end;
	}

	public TimeInterval() {
		this(System.currentTimeMillis());
	}

	public boolean hasEnded() {
		return end != null;
	}

	public void end() {
		if (hasEnded()) throw new IllegalStateException("Interval already closed");
		end = System.currentTimeMillis();
	}

	public long duration() {
		if (!hasEnded()) {
			throw new IllegalStateException("Interval not yet closed");
		}
		// Both ends come from System.currentTimeMillis, so an interval opened and closed within
		// the same millisecond lasts 0.
		return end - begin;
	}

	public static abstract class IntervalTally {

		public abstract boolean isEmpty();

		public abstract void update(TimeInterval ti);

		public abstract void update(IntervalTally other);

		public abstract long getSpanDuration();

		public abstract long getCoveredTime();

	};

	/* An IntervalTally that sums up durations, but does not handle overlapping intervals.
	 * It maintains the min start and max stop. In addition to the span length it also
	 * provides a tally of the intervals spanned.
	 */
	public static class NonOverlappingIntervalTally extends IntervalTally {
		/**
		 * These are placeholders until the first update, which sets both unconditionally, so
		 * getSpanDuration is meaningful only after at least one update.
		 */
		long minStart = Long.MAX_VALUE;
		long maxStop = Long.MIN_VALUE;

		/* A task may run multiple times. We want to track not just the total duration,
		 * but the separate instances, so the duration of each one is tallied.
		 */
		Tally durations = new Tally();

		public void update(TimeInterval ti) {
			if (!ti.hasEnded()) throw new IllegalStateException("Internal error: interval not ended");
			boolean isempty = isEmpty();
			if (isempty || (ti.begin < minStart)) minStart = ti.begin;
			if (isempty || (ti.end > maxStop)) maxStop = ti.end;
			durations.update(ti.duration());
		}

		public void update(IntervalTally tallybase) {
			if (tallybase.isEmpty()) return;
			if (!(tallybase instanceof NonOverlappingIntervalTally)) throw new IllegalStateException(
				"Internal error: NonOverlappingIntervalTally expected");
			NonOverlappingIntervalTally tally = (NonOverlappingIntervalTally)tallybase;			
			boolean isempty = isEmpty();			
			if (isempty || (tally.minStart < minStart)) minStart = tally.minStart;
			if (isempty || (tally.maxStop > maxStop)) maxStop = tally.maxStop;
			durations.update(tally.durations);
		}

		public boolean isEmpty() {
			return durations.getNumSamples() == 0;
		}

		public long getSpanDuration() {
			return maxStop - minStart;
		}

		/**
		 * Sums each interval's length, so [0,10) and [5,15) give covered time 20 while the span is
		 * 15.
		 */
		public long getCoveredTime() {
			return durations.getSum();
		}

	};

	/* An IntervalTally that permits overlapping intervals to be tallied. It does so
	 * by maintaining a disjoint set of maximally overlapping intervals. When a new
	 * interval is tallied, it can only overlap with either one of the existing maximal
	 * intervals, or a set of adjacent maximal intervals. The overlapping intervals are 
	 * simply merged until the new interval is just touching or non-overlapping with the
	 * adjacent set of maximal intervals, at which point the overall interval stops growing.
	 * Observe that so long as there is just one interval, there is no cost. When/if we handle
	 * an overlapping interval, we then perform a merge
	 */
	public static class OverlappingIntervalTally extends IntervalTally {

		/* We use a TreeSet to maintain a list of disjoint maximal sized intervals. Disjoint
		 * intervals cannot overlap and cannot be adjacent (just touching). Because they are 
		 * maximal, if another interval is tallied it cannot contain any existing maximal interval
		 * nor can be contained within an existing maximal interval.
		 */

		public static final Comparator<TimeInterval> BEGIN_TIME_INCREASING_ORDER 				 
		= new Comparator<TimeInterval>() {
			public int compare(TimeInterval t1, TimeInterval t2) {
				// Ordered by begin only: two intervals with equal begin compare equal, so the set
				// holds at most one interval per begin time.
				return Long.signum(t1.begin - t2.begin);
			}
		};

		TreeSet<TimeInterval> bst = new TreeSet<TimeInterval>(BEGIN_TIME_INCREASING_ORDER);

		public void update(TimeInterval ti) {
			if (!ti.hasEnded()) throw new IllegalStateException("Internal error: interval not ended");
			if (isEmpty()) {
				// store a copy, since stored intervals get their end moved when merging
				bst.add(new TimeInterval(ti));
				return;
			}
			// floor is the stored interval with the greatest begin not after ti.begin. If it
			// already reaches ti.end, ti adds nothing.
			TimeInterval floor = bst.floor(ti);
			if ((floor != null) && (floor.end >= ti.end)) return;
			TimeInterval final_interval;
			// Touching counts as overlapping (floor.end equal to ti.begin merges), which keeps the
			// stored intervals non-adjacent.
			if ((floor != null) && (floor.end >= ti.begin)) {
				final_interval = floor;
				final_interval.end = ti.end;				
			} else {
				final_interval = new TimeInterval(ti);
				bst.add(final_interval);				
			}			
			// Sweeps later intervals that the grown interval reaches. With {[0,5), [8,10),
			// [12,20)} and [4,13): floor [0,5) is stretched to [0,13), [8,10) is removed, and
			// [12,20) is removed and stretches it to [0,20), leaving {[0,20)}.
			SortedSet<TimeInterval> tailSet = bst.tailSet(final_interval, false);
			while (!tailSet.isEmpty()) {
				TimeInterval drop = tailSet.first();
				if (drop.begin > final_interval.end) break;
				tailSet.remove(drop);
				if (final_interval.end <= drop.end) {
					final_interval.end = drop.end;
					break;
				}
			}			
		}

		public void update(IntervalTally tallybase) {
			if (tallybase.isEmpty()) return;
			if (!(tallybase instanceof OverlappingIntervalTally)) throw new IllegalStateException(
				"Internal error: OverlappingIntervalTally expected");		
			// Replays each of the other tally's merged intervals. Intervals added here are copies,
			// so the other tally is left unchanged.
			for (TimeInterval ti : ((OverlappingIntervalTally)tallybase).bst) {
				update(ti);
			}
		}

		public boolean isEmpty() {
			return bst.size() == 0;
		}

		public long getSpanDuration() {
			// Needs a non-empty set, since TreeSet.first and last throw NoSuchElementException
			// when empty.
			return bst.last().end - bst.first().begin;
		}

		public long getCoveredTime() {
			// Stored intervals are disjoint, so the sum is the length of their union: the example
			// above gives 20.
			long covered = 0L;
			for (TimeInterval ti : bst)
				covered += ti.duration();
			return covered;
		}

	}


}
