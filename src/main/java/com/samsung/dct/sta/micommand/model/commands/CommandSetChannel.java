/*
 * Server command holding two tokens and a channel name. It serializes itself whole, including id
 * and replyId, and its type name is the simple class name, matched exactly and case-sensitively by
 * isType.
 */
package com.samsung.dct.sta.micommand.model.commands;

public class CommandSetChannel extends MIServerCommand {
	
	public String confirmedToken = null;
	public String unconfirmedToken = null;
	public String channelName = null;

	
	@Override
	public String toDataStr() {
		return toDataStr(this, CommandSetChannel.class);
	}
	
	@Override
	public String toType() {
		return CommandSetChannel.class.getSimpleName();
	}
	
	@Override
	public boolean isType(String type) {
		return toType().equals(type);
	}

	@Override
	public String toString() {
		return "CommandSetChannel [confirmedToken=" + confirmedToken + ", unconfirmedToken=" + unconfirmedToken
				+ ", channelName=" + channelName + ", id=" + id + ", replyId=" + replyId + "]";
	}

}
