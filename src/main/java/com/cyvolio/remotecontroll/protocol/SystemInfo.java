/*
 * Mutable holder for the login result, account identity, binding, disk, network and license flags,
 * and version, key and peer strings. Only isBind is set explicitly; the other fields take Java
 * defaults.
 */
package com.cyvolio.remotecontroll.protocol;

public class SystemInfo {

	public int loginState;
	public String loginErrMsg;
	public int userid;
	public String username;
	public boolean isDiskEnable;
	public boolean isBind = false;
	public boolean isBoxEverBinded;
	public boolean isNetWorkEnable;
	public boolean isLicenseEnable;
	public boolean isMultiDisk;
	public String version;
	public String bindActivateKey;
	public String license;
	public String peerid;
}
