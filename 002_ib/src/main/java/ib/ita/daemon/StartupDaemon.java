package ib.ita.daemon;

import ib.frame.conf.IBConfiguration;
import ib.frame.daemon.IBDaemon;
import ib.frame.exception.IBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @file StartupDaemon.java
 * @description 데몬서비스에서 실행되는 데몬을 실제로 어떤 데몬을 실행할지 결정할 수 있는 명령을 제공한다.
 * 
 * - 현재 구현되지는 않았지만 다른데몬들의 실행타이밍을 통제할 수 있는 구조 
 * - 시작할 데몬을 돌릴 수도 있고 시작하지 않을 수도 있다
 * - 데몬서비스에서 startupDaemon데몬만 실행시키면 데몬서비스를 구성하고 있는 모든데몬들을 구동할 수 있다.
 */

public class StartupDaemon implements IBDaemon
{
    static final Logger logger = LoggerFactory.getLogger(StartupDaemon.class);
    
    private IBDaemon	itaInstance = null;
    private IBConfiguration itaConf = null;
    
    /**
     * Loads ita.cf at construction, so a configuration error stops the daemon from being created.
     */
    public StartupDaemon() throws IBException
    {
        init();
    }
    
    private void init() throws IBException
    {
        itaConf = IBConfiguration.getInstance("ita.cf");
    }
    
    
    
    public boolean start() throws IBException
    {
        startIta();
        return true;
    }

    public boolean shutdown()
    {
        shutdownIta();
        return true;
    }

    /**
     * Loads ItaDaemon by name and creates it through its no-argument constructor, so the class
     * must stay public with such a constructor.
     */
    private void startIta() throws IBException
    {
        Class<?>	itaDaemonClass = null;
        
        try
        {
            itaDaemonClass = Class.forName("ib.ita.daemon.ItaDaemon");
            // itaInstance is assigned before start(), so if start() throws, shutdownIta() will
            // still call shutdown() on it.
            itaInstance = (IBDaemon)itaDaemonClass.newInstance();
            itaInstance.start();
        }
        catch (ClassNotFoundException e)
        {
            // The three reflection failures are all wrapped as IBException, so callers deal with
            // one exception type.
            throw new IBException(e.getMessage(), e);
        }
        catch (InstantiationException e)
        {
            throw new IBException(e.getMessage(), e);
        }
        catch (IllegalAccessException e)
        {
            throw new IBException(e.getMessage(), e);
        }
    }
    
    
    private void shutdownIta()
    {
        // Null when startIta() never ran or failed while loading or creating the class.
        if(itaInstance != null)
        {
            itaInstance.shutdown();
        }
    }

}
