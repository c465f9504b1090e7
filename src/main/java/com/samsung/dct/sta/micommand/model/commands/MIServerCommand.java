/*
 * Abstract base for server commands; it adds nothing to EnvelopeData and only groups the command
 * types.
 */
package com.samsung.dct.sta.micommand.model.commands;

import com.samsung.dct.sta.micommand.model.MIEnvelope;

public abstract class MIServerCommand extends MIEnvelope.EnvelopeData {

	
}
