/*
 * Abstract base that places every client request type under the envelope data type.
 */
package com.samsung.dct.sta.micommand.model.requests;

import com.samsung.dct.sta.micommand.model.MIEnvelope;

public abstract class MIClientRequest extends MIEnvelope.EnvelopeData {
}
