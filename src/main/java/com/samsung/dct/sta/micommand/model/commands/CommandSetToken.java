/*
 * Server command holding two tokens and a new token value. It serializes itself whole, including
 * id and replyId, and its type name is the simple class name, matched exactly by isType.
 */
package com.samsung.dct.sta.micommand.model.commands;

public class CommandSetToken extends MIServerCommand {

	public String confirmedToken = null;
	public String unconfirmedToken = null;
	public String newToken = null;

	
	@Override
	public String toDataStr() {
		return toDataStr(this, CommandSetToken.class);
	}
	
	@Override
	public String toType() {
		return CommandSetToken.class.getSimpleName();
	}
	
	@Override
	public boolean isType(String type) {
		return toType().equals(type);
	}

	@Override
	public String toString() {
		return "CommandSetToken [confirmedToken=" + confirmedToken + ", unconfirmedToken=" + unconfirmedToken
				+ ", newToken=" + newToken + ", id=" + id + ", replyId=" + replyId + "]";
	}
}
