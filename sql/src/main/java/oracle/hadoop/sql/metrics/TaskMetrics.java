/*
 * Records a tree of timed tasks: each TaskMetrics times itself from construction, owns child tasks
 * started under a TASK name, and keeps counters and tallies. Ending a task requires its children
 * to have ended first. It then feeds its own interval, its collected interval tallies, its
 * counters and its tallies into the parent, so results roll up to the root level by level. Errors
 * during that roll-up either invalidate the whole tree and are logged (lenient, the default) or
 * are rethrown (strict). Both flags are copied into each child when it is created, and later
 * changes spread across the tree.
 */
package oracle.hadoop.sql.metrics;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import oracle.hadoop.sql.metrics.TimeInterval.IntervalTally;
import oracle.hadoop.sql.metrics.TimeInterval.NonOverlappingIntervalTally;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TaskMetrics {

	// debug logging of metrics
	public static boolean isLoggingEnabled() {
		return LOG.isDebugEnabled();
	}

	public static void log(Object msg) {
		LOG.debug(msg);
	}

	public static void debug(Object msg, Throwable t) {
		LOG.debug(msg, t);
	}

	/*
	 * The metrics enums are common to all tasks.
	 */

	public enum METRIC {
		FETCH__RECORDS,
		FETCH__OUTPUT_BYTES,
		GETINFO_OUTPUT_BYTES,	
	}
	public enum TASK {
		READER__OPEN,
		READER__CLOSE,
		READER__GRANULE,
		READER__FETCH,
		READER__FETCH_INIT,
		READER__GET_PARTKEY_NAMES,
		READER__GET_PARTKEY_VALUES,

		DESCRIBE__OPEN,
		DESCRIBE__CLOSE,

		DESCRIBE__GET_JXAD_CONTEXT_REQTYPE,
		DESCRIBE__GET_SPLITS_DOC_REQTYPE,
		DESCRIBE__GET_STORAGE_OBJECT_DOC_REQTYPE,
		DESCRIBE__GET_STREAM_METADATA_REQTYPE,
		DESCRIBE__GET_SIZE_DOC_REQTYPE,
		DESCRIBE__GET_XADDOC_REQTYPE,
		DESCRIBE__INVALID_GET_REQTYPE,
	};
	
	private static final Log LOG = LogFactory.getLog(TaskMetrics.class);

	/**
	 * One child per TASK name: starting the same name again replaces the entry, so _end checks
	 * only the latest child of that name.
	 */
	protected final EnumMap<TASK,TaskMetrics>  subtasks = new EnumMap<TASK,TaskMetrics>(TASK.class);
	protected final EnumMap<METRIC,Tally> tallies = new EnumMap<METRIC,Tally>(METRIC.class);
	/**
	 * Filled only by ended children: each child's own interval under its name, plus whatever
	 * interval tallies it had collected from its own descendants.
	 */
	protected final EnumMap<TASK,IntervalTally> intervalTallies = new EnumMap<TASK,IntervalTally>(TASK.class);	
	private boolean lenient = true;
	// Catch-all guard for inconsistent metrics: once invalidated, the metrics
	// are no longer trusted, but the job is not crashed
	protected boolean valid = true;

	public final TASK name;
	public String     displayName;

	public TaskMetrics()
	{
		// The root has a null name and no parent, so ending it only closes its interval.
		this(null, null);
	}

	// We start in lenient mode: an internal metrics error is logged and the
	// metrics are invalidated instead of propagating the exception. In strict
	// mode the exception is rethrown. Strict mode spreads to all subtasks and
	// to the parent.
	public void setStrictMode() {
		// The flag is cleared before recursing, so when a child calls back into this
		// already-strict parent the check stops the loop. Starting from any node, the whole
		// connected tree ends up strict.
		if (lenient) {
			lenient = false;
			for (TaskMetrics sub : subtasks.values()) sub.setStrictMode();
			if ((parent != null) && parent.lenient) parent.setStrictMode();
		}
	}

	public boolean isValid() {
		return valid;
	}

	/**
	 * Same flood as setStrictMode: clearing valid first keeps the parent-child back-calls from
	 * recursing forever.
	 */
	private void invalidate() {
		if (valid) {
			valid = false;
			for (TaskMetrics sub : subtasks.values()) sub.invalidate();
			if ((parent != null) && parent.valid) parent.invalidate();
		}
	}

	public TaskMetrics startSubTask(TASK subtaskname) {
		TaskMetrics sub = new TaskMetrics(subtaskname, this);
		subtasks.put(subtaskname, sub);
		return sub;
	}

	public TaskMetrics getSubTask(TASK subtaskname) {
		return subtasks.get(subtaskname);
	}
	
	protected void updateTally(METRIC name, long value) {
		getTally(name).update(value);
	}
	
	protected void updateTally(METRIC name, Tally other) {
		getTally(name).update(other);
	}

	protected void updateTally(TASK task, IntervalTally tally) {
		getIntervalTally(task).update(tally);
	}

	protected void updateTally(TASK task, TimeInterval sample) {
		getIntervalTally(task).update(sample);
	}

	/**
	 * The tally is created on first use through makeIntervalTally. All nodes of a tree must build
	 * the same tally kind, because merging a different kind throws IllegalStateException.
	 */
	public IntervalTally getIntervalTally(TASK taskname) {
		IntervalTally tally = intervalTallies.get(taskname);
		if (tally == null) {
			tally = makeIntervalTally();
			intervalTallies.put(taskname, tally);
		}	
		return tally;
	}

	public Collection<IntervalTally> getAllIntervalTallies() {
		return intervalTallies.values();
	}

	protected IntervalTally makeIntervalTally() {
		return new NonOverlappingIntervalTally();
	}

	public Tally getTally(METRIC name) {
		Tally tally = tallies.get(name);
		if (tally == null) {
			tally = makeTally();
			tallies.put(name, tally);
		}	
		return tally;
	}

	protected Tally makeTally() {
		return new Tally();
	}

	/* An interval spanned by a TaskMetrics, representing the time spent
	 * executing that task. Used to determine overall task durations.
	 */
	private final TimeInterval interval;

	/* The parent of a metrics task, or null for the root task */
	private final TaskMetrics parent;

	/* We may want more than just time intervals. For example, we may want to increment
	 * some counter during execution of a task. Such counts are stored as a METRIC long.
	 * These counters are summed into the parent's tallies when the task ends.
	 */
	private final EnumMap<METRIC, Long> counters;

	private TaskMetrics(TASK name, TaskMetrics parent) {
		this.interval = new TimeInterval();
		this.counters = new EnumMap<METRIC,Long>(METRIC.class);
		this.name = name;
		this.parent = parent;
		if (parent != null) {
			this.lenient = parent.lenient;
			this.valid = parent.valid;
		}
	}

	public void setDisplayName(String s) {
		displayName = s;
	}

	public void incrementCounter(METRIC name, long delta) {
		// A missing counter reads as 0, so two calls adding 5 leave 10.
		counters.put(name, getValue(name) + delta);
	}

	public long getValue(METRIC name) {	
		Long accum = counters.get(name);
		if (accum == null) {			
			return 0L;			
		} else {
			return accum;
		}
	}

	public boolean hasEnded() {
		return interval.hasEnded();
	}

	public long duration() {
		return interval.duration();
	}

	private void _end() {
		// Both checks run before the interval closes, so a failed end leaves the task still open.
		if (interval.hasEnded()) throw new IllegalStateException("Internal error: task already ended");
		for (TaskMetrics tm : subtasks.values()) if (!tm.hasEnded()) throw new IllegalStateException("Internal error: subtask not ended");
		interval.end();
		if (parent != null) {
			// The parent files this task's interval under this task's own name, next to tallies
			// from any earlier children of that name.
			parent.updateTally(name, interval);
			for (Map.Entry<TASK,IntervalTally> me : intervalTallies.entrySet())
				parent.updateTally(me.getKey(), me.getValue());				
			// Each counter total arrives at the parent as one long value in the parent's tally for
			// that METRIC, not as a counter of the parent.
			for (Map.Entry<METRIC,Long> me : counters.entrySet())
				parent.updateTally(me.getKey(), me.getValue());		
			for (Map.Entry<METRIC,Tally> me : tallies.entrySet())
				parent.updateTally(me.getKey(), me.getValue());							
		}
	}

	public void end() {
		try {
			_end();
		} catch (RuntimeException e) {
			// Any RuntimeException, including ending twice or ending before a child has ended, is
			// routed through the lenient or strict policy.
			handle(e);
		}
	}

	public void handle(RuntimeException e) {
		if (lenient) {
			LOG.error("Invalidating metrics due to exception", e);
			invalidate();
		} else {
			throw e;
		}
	}
}
