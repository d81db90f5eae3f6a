/*
 * Plain holder of disk, binding, network and license flags plus account, version and key strings.
 */
package com.cyvolio.remotecontroll.protocol;

public class RemoteSystem {

	public boolean isDiskEnable;
	public boolean isBind;
	public boolean isNetWorkEnable;
	public boolean isLicenseEnable;
	public String username;
	public String version;
	public String activeKey;
}
