/*
 * Base for client responses, adding a success flag that is null until set.
 */
package com.samsung.dct.sta.micommand.model.responses;

import com.samsung.dct.sta.micommand.model.MIEnvelope;

public abstract class MIClientResponse extends MIEnvelope.EnvelopeData {
    public Boolean success = null;
}
