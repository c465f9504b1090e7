/*
 * Server command carrying a message string. It serializes itself whole, with id and replyId, and
 * its type name is the simple class name, matched exactly by isType.
 */
package com.samsung.dct.sta.micommand.model.commands;

public class CommandShowMessage extends MIServerCommand {
	
	public String message = null;
	
	@Override
	public String toDataStr() {
		return toDataStr(this, CommandShowMessage.class);
	}
	
	@Override
	public String toType() {
		return CommandShowMessage.class.getSimpleName();
	}

	@Override
	public boolean isType(String type) {
		return toType().equals(type);
	}

	@Override
	public String toString() {
		return "CommandShowMessage [message=" + message + ", id=" + id + ", replyId=" + replyId + "]";
	}
}
