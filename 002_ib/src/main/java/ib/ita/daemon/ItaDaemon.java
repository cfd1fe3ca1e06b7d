/*
 * Adapts the ITA Controller to the IBDaemon lifecycle. start() builds and initializes a fresh
 * Controller and starts it if it is not already alive. shutdown() raises the global ITA.isShutdown
 * flag, waits one second, then interrupts the controller and shuts it down. shutdown() needs a
 * prior start(), because itaMain is null until then.
 */
package ib.ita.daemon;

import ib.frame.daemon.IBDaemon;
import ib.frame.exception.IBException;
import ib.frame.util.ThreadUtil;
import ib.ita.controller.Controller;
import ib.ita.main.ITA;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItaDaemon implements IBDaemon
{
    static final Logger logger = LoggerFactory.getLogger(ItaDaemon.class); 
    
    private Controller itaMain = null;

    public boolean start() throws IBException
    {
        itaMain = new Controller();
        itaMain.init(null);
        
        if(!itaMain.isAlive()) itaMain.start(); 

        logger.info("ITA daemon started.");

        return true;
    }

    public boolean shutdown()
    {
        // ITA내부적으로 처리해야 할것 처리하고 프로세스 종료 (데몬쪽에 직접halt()하면 안됨)
        logger.error("ITA daemon will be terminated immediately. please wait...");

        ITA.isShutdown = true;
        // wait to complete the job of threads on halting
        ThreadUtil.sleep(1000);
        
        itaMain.interrupt();
        itaMain.shutdown();

        logger.error("ITA daemon is normally terminated.");
        
        return true;    
    }

}
