package kd.epm.eb.olap.impl.utils;

import kd.bos.olap.dataSources.CommandInfo;

/**
 * One command of a cube request, with the name its results are known by (may be null).
 */
public class OlapCommandInfo {

	private final String name;
	private final CommandInfo commandInfo;

	private OlapCommandInfo(String name, CommandInfo commandInfo) {
		this.name = name;
		this.commandInfo = commandInfo;
	}

	public static OlapCommandInfo of(String name, CommandInfo commandInfo) {
		return new OlapCommandInfo(name, commandInfo);
	}

	public String getName() {
		return name;
	}

	public CommandInfo getCommandInfo() {
		return commandInfo;
	}
}
