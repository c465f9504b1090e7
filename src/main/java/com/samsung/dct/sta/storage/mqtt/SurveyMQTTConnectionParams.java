/*
 * Holds one broker's host, port, username and password as strings, with a client ID that starts
 * empty.
 */
package com.samsung.dct.sta.storage.mqtt;

public class SurveyMQTTConnectionParams {
    public String mClientID;
    public String mHost;
    public String mPort;
    public String mUsername;
    public String mPassword;

    public SurveyMQTTConnectionParams(String host, String port, String username, String password) {
        mClientID = "";
        mHost = host;
        mPort = port;
        mUsername = username;
        mPassword = password;
    }

    /**
     * Returns true only when all five fields match exactly. The & operator evaluates every
     * comparison, so a null field on either side throws NullPointerException.
     */
    public boolean compares (SurveyMQTTConnectionParams params) {
        return (mClientID.compareTo(params.mClientID) == 0) & (mHost.compareTo(params.mHost) == 0) &
                (mPort.compareTo(params.mPort) == 0) & (mUsername.compareTo(params.mUsername) == 0) &
                (mPassword.compareTo(params.mPassword) == 0);
    }
}
