/*
 * Upload and download speed values together with start and end dates.
 */
package com.cyvolio.remotecontroll.protocol;

import java.util.Date;

public class LimitSpeed {
	public int uploadSpeed;
	public int downloadSpeed;
	public Date startTime;
	public Date endTime;
}
