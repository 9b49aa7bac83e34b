/*
 * Holds one user's working-time session: the user, a start time, their time sheet, and a count of
 * stored minutes that starts at -1. updateTime pushes the stored minutes into the time sheet and
 * sets its clock-out from them.
 */
package com.zaldevik.fx.app.api.time;

import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.beans.UserTimeSheet;

import java.util.TimerTask;

public class WorkingTimeTimerTask extends TimerTask {
	private long start;
	private User user;
	private UserTimeSheet userTimeSheet;

	public WorkingTimeTimerTask(User user, long start,
			UserTimeSheet userTimeSheet) {
		this.user = user;
		this.start = start;
		this.userTimeSheet = userTimeSheet;
	}

	public long getStored() {
		return stored;
	}

	public void setStored(long stored) {
		this.stored = stored;
	}

	/**
	 * Stays -1 until setStored or updateTime assigns it.
	 */
	private long stored = -1;

	@Override
	public void run() {

	}

	public long getStart() {
		return start;
	}

	public void setStart(long start) {
		this.start = start;
	}

	/**
	 * Reads the user's numeric id, so a null user throws NullPointerException here.
	 */
	public long getWaiterId() {
		return user.getNumericId();
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public UserTimeSheet getUserTimeSheet() {
		return userTimeSheet;
	}

	public void setUserTimeSheet(UserTimeSheet userTimeSheet) {
		this.userTimeSheet = userTimeSheet;
	}

	/**
	 * Records the minutes, has the time sheet compute earnings at the user's cost, then sets
	 * clock-out to clock-in plus the minutes in milliseconds. For example, 90 minutes gives
	 * clockedIn + 5,400,000. The 60000L multiplier makes this long arithmetic, so large minute
	 * counts do not overflow an int.
	 */
	public void updateTime(long minutesStored) {

		setStored(minutesStored);
		userTimeSheet.calculateEarned(user.getUserCost());
		// stored minutes converted to milliseconds
		userTimeSheet.setClockedOut(userTimeSheet.getClockedIn() + getStored()
				* 60000L);
	}
}
