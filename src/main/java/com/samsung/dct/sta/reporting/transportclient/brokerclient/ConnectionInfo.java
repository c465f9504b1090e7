package com.samsung.dct.sta.reporting.transportclient.brokerclient;

public class ConnectionInfo {

	private String server;
	private int port;
	private String username;
	private String password;
	private boolean encryption;

	public ConnectionInfo(String server, int port, String username,
			String password, boolean encryption) {
		this.server = server;
		this.port = port;
		this.username = username;
		this.password = password;
		this.encryption = encryption;
	}

	public String getServer() {
		return server;
	}

	public int getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public boolean isEncryption() {
		return encryption;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((server == null) ? 0 : server.hashCode());
		result = prime * result + port;
		result = prime * result + ((username == null) ? 0 : username.hashCode());
		result = prime * result + ((password == null) ? 0 : password.hashCode());
		result = prime * result + (encryption ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ConnectionInfo other = (ConnectionInfo) obj;
		if (server == null ? other.server != null : !server.equals(other.server))
			return false;
		if (port != other.port)
			return false;
		if (username == null ? other.username != null : !username.equals(other.username))
			return false;
		if (password == null ? other.password != null : !password.equals(other.password))
			return false;
		return encryption == other.encryption;
	}

	@Override
	public String toString() {
		return "ConnectionInfo [server=" + server + ", port=" + port
				+ ", username=" + username + ", encryption=" + encryption + "]";
	}

}
