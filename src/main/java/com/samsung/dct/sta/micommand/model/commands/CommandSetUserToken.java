/*
 * Server command holding two tokens and a user token. It serializes itself whole, including id and
 * replyId, and its type name is the simple class name, matched exactly and case-sensitively by
 * isType.
 */
package com.samsung.dct.sta.micommand.model.commands;

public class CommandSetUserToken extends MIServerCommand {
	
	public String confirmedToken = null;
	public String unconfirmedToken = null;
	public String userToken = null;
	
	@Override
	public String toDataStr() {
		return toDataStr(this, CommandSetUserToken.class);
	}
	
	@Override
	public String toType() {
		return CommandSetUserToken.class.getSimpleName();
	}

	@Override
	public boolean isType(String type) {
		return toType().equals(type);
	}

	@Override
	public String toString() {
		return "CommandSetUserToken [confirmedToken=" + confirmedToken + ", unconfirmedToken=" + unconfirmedToken
				+ ", userToken=" + userToken + ", id=" + id + ", replyId=" + replyId + "]";
	}
}
