/*
 * Periodic timer job that reloads the ban list from every configured database into the block
 * store. The constructor builds one handler per configured database index. Each run reconnects any
 * handler that is not connected and calls onUseNewBlock and clearNewBlock on the block store. It
 * then has each connected handler run selectBanList and finally calls changeBlock. Once the global
 * shutdown flag is set, a run closes all handlers instead of reloading.
 */
package ib.ita.worker;

import ib.frame.conf.IBConfiguration;
import ib.frame.constant.ConfigConst;
import ib.frame.exception.IBException;
import ib.ita.block.IBBlockDB;
import ib.ita.block.IBBlockDBFactory;
import ib.ita.db.ITADBHandler;
import ib.ita.main.ITA;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DBBanListSelectTask extends TimerTask {
	private Logger logger = LoggerFactory.getLogger(DBBanListSelectTask.class);
	
	private int cfDbCount;
	private String cfItaFilePath;
	
	private ITADBHandler[] itaDbHandler;
	
	public DBBanListSelectTask() throws IBException{
		// read config
		IBConfiguration itaConf = IBConfiguration.getInstance("ita.cf");
		cfItaFilePath = itaConf.get("file.path.ita","./attach_file/ita/").trim();
		
		IBConfiguration dbConf = IBConfiguration.getInstance("db.cf");
		cfDbCount = dbConf.getInt("db.count",ConfigConst.DEFAULT_DB_COUNT);
		
		// A slot whose handler cannot be created stays null; connect, run and shutdown all skip
		// null entries, so one bad database does not stop the others.
		itaDbHandler = new ITADBHandler[cfDbCount];
		
		// create handler
		for(int i=0;i<cfDbCount;i++){
			try {
				itaDbHandler[i] = ITADBHandler.getDBHandler(i, cfItaFilePath);
			} catch (Exception e) {
				logger.error("Can not get ITA db handler", e);
			}
		}
	}
	
	public void connect(){
		for(int i=0;i<cfDbCount;i++){
			try {
				if(itaDbHandler[i] != null && !itaDbHandler[i].isConnected())
					itaDbHandler[i].connect();
			} catch (Exception e) {
				logger.error("Can not create db connection.",e);
				// A failed connect closes the handler; connect only acts on handlers that report
				// they are not connected, so the next run tries again.
				if(itaDbHandler[i] != null)
					itaDbHandler[i].close();
			}
		}
	}
	
	public void run(){
		if(logger.isDebugEnabled()) logger.debug("run() DBBanListSelectTask has been started.");
		if(ITA.isShutdown){ shutdown();	return; }

		connect();
		
		IBBlockDB blockDb = null;
		try{
			blockDb = IBBlockDBFactory.getInstance();
			blockDb.onUseNewBlock();
			blockDb.clearNewBlock();
		}catch(Exception e){
			logger.error("Can not get block db instance.",e);
		}
		
		for(int i=0;i<cfDbCount;i++){
			if(itaDbHandler[i] != null && itaDbHandler[i].isConnected()){
				try{
					itaDbHandler[i].selectBanList();
				}catch(IBException e){
					logger.error("Can not execute ita selectBanList()",e);
					// A failed select closes only this handler, so the next run reconnects it
					// while the remaining handlers still load their lists.
					itaDbHandler[i].close();
				}
			}
		}
		
		// changeBlock runs even if some or all selects failed, as long as the block store instance
		// was obtained.
		if(blockDb!=null)
			blockDb.changeBlock();
		
		if(logger.isDebugEnabled())	logger.debug("DB BanList[em_banlist] has been reload."); 
	}
	public void shutdown() {
		for(int i=0;i<cfDbCount;i++){
			if(itaDbHandler[i] != null){
				itaDbHandler[i].close();
			}
		}
	}
}
