/*
 * Server command holding two tokens and a requested factory-reset state. It serializes itself
 * whole, and its type name is the simple class name, matched exactly by isType.
 */
package com.samsung.dct.sta.micommand.model.commands;

public class CommandManageReset extends MIServerCommand {
	
	public String confirmedToken = null;
	public String unconfirmedToken = null;
	/**
	 * A boxed Boolean, so null can stand for an absent value and stays distinct from false.
	 */
	public Boolean enableReset = null;
	
	@Override
	public String toDataStr() {
		return toDataStr(this, CommandManageReset.class);
	}
	
	@Override
	public String toType() {
		return CommandManageReset.class.getSimpleName();
	}
	
	@Override
	public boolean isType(String type) {
		return toType().equals(type);
	}

	@Override
	public String toString() {
		return "CommandManageReset [confirmedToken=" + confirmedToken + ", unconfirmedToken=" + unconfirmedToken
				+ ", enableReset=" + enableReset + ", id=" + id + ", replyId=" + replyId + "]";
	}
}
