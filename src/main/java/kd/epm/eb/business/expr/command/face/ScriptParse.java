/*
 * Call parse first; then either execute runs the script or getCommands returns what to run.
 */
package kd.epm.eb.business.expr.command.face;

import java.util.List;

import kd.bos.olap.dataSources.CommandInfo;

/**
 * 运行脚本的解析：解析后或者自己执行（hasExecute），或者给出要执行的多维命令
 */
public interface ScriptParse {

    public void parse();

    public boolean hasExecute();

    public void execute();

    public List<CommandInfo> getCommands();
}
