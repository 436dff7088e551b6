package com.brirenex.spotfire.data;

import net.sf.jasperreports.data.AbstractDataAdapter;

/**
 * Data adapter for a Spotfire library data connection: the server URL, the credentials and the
 * library path of the connection.
 */
public class SpotfireDataAdapter extends AbstractDataAdapter {

	private String url;

	private String username;

	private String password;

	/**
	 * Library path of the data connection, such as /Sales/Orders, given to getConnectionInfo.
	 */
	private String path;

	public String getUrl() {
		return url;
	}

	/**
	 * Passed to the client as is by the service's configure.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
