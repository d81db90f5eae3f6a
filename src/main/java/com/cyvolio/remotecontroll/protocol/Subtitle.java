/*
 * Plain holder for a subtitle's name, index and int state.
 */
package com.cyvolio.remotecontroll.protocol;

public class Subtitle {
	public String name;
	public int index;
	public int state;
}
