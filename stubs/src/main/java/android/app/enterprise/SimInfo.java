/*
 * Stand-in for the enterprise service's SIM information record (device vendor SDK).
 */
package android.app.enterprise;

public class SimInfo {
}
