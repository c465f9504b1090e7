/*
 * Server command with no fields of its own. Its payload JSON holds only the inherited id and
 * replyId, and its type name is the simple class name, matched exactly by isType.
 */
package com.samsung.dct.sta.micommand.model.commands;

public class CommandGetCompliance extends MIServerCommand {
	
	@Override
	public String toDataStr() {
		return toDataStr(this, CommandGetCompliance.class);
	}
	
	@Override
	public String toType() {
		return CommandGetCompliance.class.getSimpleName();
	}
	
	@Override
	public boolean isType(String type) {
		return toType().equals(type);
	}

	@Override
	public String toString() {
		return "CommandGetCompliance [id=" + id + ", replyId=" + replyId + "]";
	}
}
