/*
 * Server command with no payload. toDataStr returns null, so an envelope built with setData has a
 * null data field and only the type name.
 */
package com.samsung.dct.sta.micommand.model.commands;

public class CommandSurvey extends MIServerCommand {
	
	@Override
	public String toDataStr() {
		return null;
	}
	
	@Override
	public String toType() {
		return CommandSurvey.class.getSimpleName();
	}

	@Override
	public boolean isType(String type) {
		return toType().equals(type);
	}

	@Override
	public String toString() {
		return "CommandSurvey [id=" + id + ", replyId=" + replyId + "]";
	}
}
