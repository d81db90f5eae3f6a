/*
 * Upload and download speeds, with start and end times held as ints.
 */
package com.cyvolio.remotecontroll.protocol;

public class PlanSpeed {
	public int uploadSpeed;
	public int downloadSpeed;
	public int startTime;
	public int endTime;
}
