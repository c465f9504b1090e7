// Stand-in for the Samsung Accessory SDK (com.samsung.android.sdk.accessory), which is not on
// Maven Central: the service base class of an accessory agent. Without the accessory framework no
// peer is ever found or connected, so the response callbacks are not called.
package com.samsung.android.sdk.accessory;

import android.app.Service;

public abstract class SAAgent extends Service {

    protected SAAgent(String name, Class<? extends SASocket> socketClass) {
    }

    protected abstract void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result);

    protected abstract void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result);
}
