/*
 * Keeps one daemon Timer and one WorkingTimeTimerTask per waiter id, in two maps that the start
 * and stop methods update together. Starting a waiter first stops any tracking already held for
 * that id, then schedules the task at once and every minute after. One shared holder is created
 * lazily on the first getInstance call.
 */
package com.zaldevik.fx.app.api.time;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkingTimeTrackersHolder {
	private static final Logger log = LoggerFactory.getLogger(WorkingTimeTrackersHolder.class);
	/**
	 * One minute: 60 × 1000 ms.
	 */
	public static final int WORKING_TIME_UPDATE_PERIOD_MILLIS = 60 * 1000;

    private static WorkingTimeTrackersHolder instance;

    public static WorkingTimeTrackersHolder getInstance() {
        if (instance == null) {
            instance = new WorkingTimeTrackersHolder();
        }
        return instance;
    }

	/**
	 * Both maps are keyed by the same waiter ids. The getters return these live maps, so changes
	 * made through them affect this holder directly.
	 */
	private Map<Long, Timer> timeTrackersTimers = new HashMap<Long, Timer>();
	private Map<Long, WorkingTimeTimerTask> timeTrackersWorkTimerTask = new HashMap<Long, WorkingTimeTimerTask>();

	public Map<Long, Timer> getTimeTrackersTimers() {
		return timeTrackersTimers;
	}

	public void setTimeTrackersTimers(Map<Long, Timer> timeTrackersTimers) {
		this.timeTrackersTimers = timeTrackersTimers;
	}

	public Map<Long, WorkingTimeTimerTask> getTimeTrackersWorkTimerTask() {
		return timeTrackersWorkTimerTask;
	}

	public void setTimeTrackersWorkTimerTask(
			Map<Long, WorkingTimeTimerTask> timeTrackersWorkTimerTask) {
		this.timeTrackersWorkTimerTask = timeTrackersWorkTimerTask;
	}

	/**
	 * Purges cancelled tasks from the timer, cancels the timer so its thread ends, then drops the
	 * entry.
	 */
	private void removeTask(long waiterId) {
		if (timeTrackersTimers.containsKey(waiterId)) {
			timeTrackersTimers.get(waiterId).purge();
			timeTrackersTimers.get(waiterId).cancel();
			timeTrackersTimers.remove(waiterId);
		}
	}

	/**
	 * Cancelling the task stops its repeats even while its Timer is still alive.
	 */
	private void removeWorkerTimerTask(long waiterId) {
		if (timeTrackersWorkTimerTask.containsKey(waiterId)) {
			timeTrackersWorkTimerTask.get(waiterId).cancel();
			timeTrackersWorkTimerTask.remove(waiterId);
		}
	}

	public void startTimerForWaiter(long waiterId,
			WorkingTimeTimerTask waiterTimerTask) {
		stopTimerForWaiter(waiterId);
		// A daemon Timer does not keep the JVM running at exit. A cancelled Timer cannot be
		// reused, so each start needs a new one. A TimerTask can be scheduled only once, so each
		// call must also pass a fresh task instance.
		Timer timer = new Timer(true);
		timeTrackersTimers.put(waiterId, timer);
		timeTrackersWorkTimerTask.put(waiterId, waiterTimerTask);
		timer.scheduleAtFixedRate(waiterTimerTask, 0,
				WORKING_TIME_UPDATE_PERIOD_MILLIS);
	}

	/**
	 * The task is cancelled before its Timer. An unknown id only logs and changes nothing.
	 */
	public void stopTimerForWaiter(long waiterId) {
		log.debug("We are stopping timer " +
				"for user " + waiterId);
		if (timeTrackersWorkTimerTask.containsKey(waiterId)) {
			removeWorkerTimerTask(waiterId);
		}
		if (timeTrackersTimers.containsKey(waiterId)) {
			removeTask(waiterId);
		}
	}

	/**
	 * True only when both maps hold a non-null entry for the id. An id present in just one map,
	 * for example after edits made through the setters, gives false.
	 */
	public boolean timersContainsWaiter(long waiterId) {
		if (!timeTrackersTimers.containsKey(waiterId)
				|| (null == timeTrackersTimers.get(waiterId))) {
			return false;
		}
		if (!timeTrackersWorkTimerTask.containsKey(waiterId)
				|| (null == timeTrackersWorkTimerTask.get(waiterId))) {
			return false;
		}
		return true;
	}
}
