/*
 * Abstract base for transports that take a byte array and report success as a boolean.
 */
package com.samsung.sea.mi.generic;

public abstract class TransportClient {

    abstract public boolean sendData(byte[] data);

}
