/*
 * Server command whose payload is the contained MALConfiguration alone. Its type name is the
 * simple class name, matched exactly by isType.
 */
package com.samsung.dct.sta.micommand.model.commands;

import com.sec.malcoreobjects.MALConfiguration;

public class CommandMalConfig extends MIServerCommand {
	
	public MALConfiguration malConfig = new MALConfiguration();
	
	@Override
	public String toDataStr() {
		// Serializes only malConfig, so id and replyId do not appear in the payload, unlike the
		// other commands.
		return toDataStr(malConfig, MALConfiguration.class);
	}
	
	@Override
	public String toType() {
		return CommandMalConfig.class.getSimpleName();
	}

	@Override
	public boolean isType(String type) {
		return toType().equals(type);
	}

	@Override
	public String toString() {
		return "CommandMalConfig [malConfig=" + malConfig + ", id=" + id + ", replyId=" + replyId + "]";
	}
}
