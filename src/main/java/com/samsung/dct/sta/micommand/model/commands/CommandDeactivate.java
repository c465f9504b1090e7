/*
 * Server command holding two token strings. It serializes itself whole, with the inherited id and
 * replyId, and its type name is the simple class name, which isType matches exactly and
 * case-sensitively.
 */
package com.samsung.dct.sta.micommand.model.commands;

public class CommandDeactivate extends MIServerCommand {
	
	public String confirmedToken = null;
	public String unconfirmedToken = null;
	
	@Override
	public String toDataStr() {
		return toDataStr(this, CommandDeactivate.class);
	}
	
	@Override
	public String toType() {
		return CommandDeactivate.class.getSimpleName();
	}
	
	@Override
	public boolean isType(String type) {
		return toType().equals(type);
	}

	@Override
	public String toString() {
		return "CommandDeactivate [confirmedToken=" + confirmedToken + ", unconfirmedToken=" + unconfirmedToken
				+ ", id=" + id + ", replyId=" + replyId + "]";
	}
}
