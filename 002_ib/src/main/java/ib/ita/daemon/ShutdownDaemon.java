package ib.ita.daemon;

import ib.frame.daemon.IBDaemon;
import ib.frame.exception.IBException;

/**
 * Daemon whose start and shutdown do nothing and always report success.
 */
public class ShutdownDaemon implements IBDaemon
{
    public ShutdownDaemon() {}
    
    public boolean start() throws IBException
    {
        return true;
    }

    public boolean shutdown()
    {
        return true;    
    }

}
