// Stand-in for the Samsung Accessory SDK (com.samsung.android.sdk.accessory), which is not on
// Maven Central: a peer agent on a connected accessory.
package com.samsung.android.sdk.accessory;

public class SAPeerAgent {
}
