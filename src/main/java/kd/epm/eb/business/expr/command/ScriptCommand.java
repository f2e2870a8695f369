/*
 * Runs budget run-script expressions against an OLAP connection. The list form of execute opens
 * the connection and builds a parser for each expression through ScriptBuildFactory. The parser
 * then either executes itself or yields OLAP commands that are run one by one with executeCompute.
 * The first failure is logged and rethrown, ending the run, and the connection is closed in every
 * case. The other overloads wrap one expression in a list or resolve a model id to its cached
 * model before delegating.
 */
package kd.epm.eb.business.expr.command;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.business.expr.command.face.ScriptParse;
import kd.epm.eb.business.expr.command.impl.ScriptBuildFactory;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.ConnectionManager;
import kd.epm.eb.common.utils.LogUtils;

/***
 * 执行运行脚本
 */
public final class ScriptCommand {

	private final LogUtils log;

	protected OlapConnection getConn() {
		return conn;
	}

	private final OlapConnection conn;

	protected IModelCacheHelper getModel(Long modelId){
		return ModelCacheContext.getOrCreate(modelId);
	}


	/**
	 * Builds a new instance on each call; an instance holds only this connection and a logger.
	 */
	public static ScriptCommand getIntance(OlapConnection conn){
		return new ScriptCommand(conn);
	}

	private ScriptCommand(OlapConnection conn){
		this.conn = conn;
		this.log = LogUtils.getInstance(ScriptCommand.class) ;
	}

	/**
	 * Throws a business exception with a localized message when no connection was given.
	 */
	protected void verify(){

		if(getConn() == null)
		{
			throw new KDBizException(ResManager.loadKDString("Olap数据源为空", "ScriptCommand_0", "epm-eb-business", new Object[0])); //$NON-NLS-1$
		}

	}
	/**
	 * 执行运行脚本表达式
	 * @param modelId
	 * @param expr
	 */
	public void execute(Long modelId, IExpress expr){

		// A null or zero model id or a null expression makes the call a silent no-op.
		if(modelId == null || modelId == 0 || expr == null){
			return;
		}

		List<IExpress> expres = new ArrayList<IExpress>(16);
		expres.add(expr);
		this.execute(getModel(modelId), expres);

	}

	/**
	 *  执行运行脚本表达式
	 * @param modelId
	 * @param expres
	 */
	public void execute(Long modelId, List<IExpress> expres){

		// Unlike the single-expression overload, the model id is not checked before the cache
		// lookup.
		this.execute(getModel(modelId), expres);
	}

	/**
	 *  执行运行脚本表达式
	 * @param modelCacheHelper
	 * @param expr
	 */
	public void execute(IModelCacheHelper modelCacheHelper, IExpress expr){

		if(modelCacheHelper == null || expr == null){
			return;
		}

		List<IExpress> expres = new ArrayList<IExpress>(16);
		expres.add(expr);
		this.execute(modelCacheHelper, expres);

	}

	/**
	 * Expressions run in list order on one open connection, so when one fails the earlier ones
	 * have already run.
	 */
	public void execute(IModelCacheHelper modelCacheHelper, List<IExpress> expres){

		log.info("budget-script-log : ", "begin execute scripts.");

		if(expres == null || expres.isEmpty()){
			log.info("budget-script-log : ", "end execute scripts. scripts size is null or 0");
			return;
		}
		IExpress expr;
		List<CommandInfo> commands;
		ScriptParse parse = null;

		// verify runs before the try, so a missing connection throws before any open or close is
		// attempted.
		verify();
		try {
			getConn().Open();
			for(int i = 0,j = expres.size(); i< j;i++){
				expr = expres.get(i);
				parse = ScriptBuildFactory.build(expr, modelCacheHelper);
				parse.parse();
				// A parser that executes on its own is not asked for commands.
				if (parse.hasExecute()) {
					try {
						parse.execute();
					} catch (Throwable ex) {
						log.error("budget-script-log : ", "excute script(" + expr.toString() + "), result: failure, spendtime ",ex);
						throw ex;
					}
					continue;
				}

				commands = parse.getCommands();
				if(commands == null || commands.isEmpty()){
					continue;
				}

				for(int m =0,n = commands.size(); m < n; m++){
					try {
						executeCommand(commands.get(m));
						log.info("budget-script-log : ", commands.get(m).toString());
					}
					catch (Throwable ex)
					{
						log.error("budget-script-log : ", "excute script(" + commands.get(m).toString() + "), result: failure, spendtime ",ex);
						throw ex;
					}
				}

			}
		}
		finally {
			if(getConn() != null){
				getConn().Close();
			}
		}

		log.info("budget-script-log : ", "end execute scripts. scripts size =" + expres.size());

	}

	/**
	 * Null entries in a command list are skipped.
	 */
	private void executeCommand(CommandInfo command){
		if(command == null){
			return;
		}
		OlapCommand cmd = new OlapCommand(getConn(), command);
		cmd.executeCompute();
	}

	/**
	 * The cube name is passed as both arguments of getConnection.
	 */
	public static OlapConnection getOlapConnection(String cube){
		return ConnectionManager.getInstance().getConnection(cube, cube);
	}

}
