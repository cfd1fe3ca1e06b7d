/*
 * Holds the ITA session settings and builds three thread facades from them, then forwards each
 * run, check and shutdown request to the facade that owns that worker. The setters must be called
 * before init(), because init() copies useIta, the two session counts and the address list into a
 * new ITAThreadFacade, and useIta into the SchedulerThreadFacade; setter calls made afterwards do
 * not reach facades that already exist. Every run, check and shutdown method dereferences a facade
 * field that stays null until init() runs, so calling any of them first throws
 * NullPointerException. Facade results are returned unchanged and their IBExceptions propagate to
 * the caller.
 */
package ib.ita.controller;

import ib.frame.collection.factory.ItaQueFactory;
import ib.frame.conf.ConfigurationException;
import ib.frame.exception.IBException;
import ib.ita.threadfacade.HAServerThreadFacade;
import ib.ita.threadfacade.ITAThreadFacade;
import ib.ita.threadfacade.SchedulerThreadFacade;

import java.util.ArrayList;

public class ThreadManager {
    
    private boolean			useIta;
    private short			cntSessionIta;
    private short			cntSessionReport;
    /**
     * Held by reference and handed as-is to the ITA facade in init(); it is null unless setAddress
     * was called.
     */
    private ArrayList<String>	address = null;
    
    private ITAThreadFacade	itaThreadFacade = null;
    private SchedulerThreadFacade	schedulerThreadFacade = null;
    private HAServerThreadFacade	haServerThreadFacade = null;
    
    public ThreadManager() throws ConfigurationException {}

    public void setUseIta(boolean useIta) {
        this.useIta = useIta;
    }
	
    public void setCntSessionIta(short cnt)	{
        cntSessionIta = cnt;
    }

    public void setCntSessionReport(short cnt) {
        cntSessionReport = cnt;
    }

    public void setAddress(ArrayList<String> address) {
        this.address = address;
    }

    public void init() throws IBException {
        // The factory is constructed before any facade is created; its reference is never read
        // afterwards.
        @SuppressWarnings("unused")
        ItaQueFactory itaQueFactory = new ItaQueFactory();
        
        // The ITA facade gets useIta through its constructor and the session counts and addresses
        // through setters, so it runs with the values held at this moment.
        itaThreadFacade = new ITAThreadFacade(useIta);
        itaThreadFacade.setCntSessionIta(cntSessionIta);
        itaThreadFacade.setCntSessionReport(cntSessionReport);
        itaThreadFacade.setAddress(address);
        schedulerThreadFacade = new SchedulerThreadFacade(useIta);
        haServerThreadFacade = new HAServerThreadFacade();
    }

    /**
     * Stops the workers group by group: the six ITA threads, then the ITA queue, then the four
     * schedulers, then the HA server. The queue is closed only after every ITA thread shutdown
     * call has returned.
     */
    public void shutdown() {
        // thread kill
        itaThreadFacade.shutdownCollector();
        itaThreadFacade.shutdownDistributor();
        itaThreadFacade.shutdownSender();
        itaThreadFacade.shutdownITARPTReceiver();
        itaThreadFacade.shutdownLogTransfer();
        itaThreadFacade.shutdownTranDeleter();

        // resource close
        itaThreadFacade.closeItaQueue();

        // thread kill
        schedulerThreadFacade.shutdownJobScheduler();
        schedulerThreadFacade.shutdownUserScheduler();
        schedulerThreadFacade.shutdownBlockFileScheduler();
        schedulerThreadFacade.shutdownStatScheduler();
        
        // thread kill
        haServerThreadFacade.shutdownHAServer();
    }

    /**
     * Each run/check pair below forwards to the facade method for the same worker and returns its
     * boolean untouched.
     */
    public boolean runITACollector() throws IBException { 
        return itaThreadFacade.runCollector();
    }

    public boolean checkITACollector() throws IBException {
        return itaThreadFacade.checkCollector();    
    }

    public boolean runDistributor() throws IBException {
        return itaThreadFacade.runDistributor();    
    }

    public boolean checkDistributor() throws IBException {
        return itaThreadFacade.checkDistributor();  
    }
    
    public boolean runITASender() throws IBException {
        return itaThreadFacade.runSender(); 
    }
    
    public boolean checkITASender() throws IBException {
        return itaThreadFacade.checkSender();   
    }
    
    public boolean runRPTReceiver() throws IBException {
        return itaThreadFacade.runRPTReceiver();    
    }
    
    public boolean checkRPTReceiver() throws IBException {
        return itaThreadFacade.checkRPTReceiver();  
    }
    
    public boolean runLogTransfer() throws IBException {
        return itaThreadFacade.runLogTransfer();    
    }
    
    public boolean checkLogTransfer() throws IBException {
        return itaThreadFacade.checkLogTransfer();  
    }
    
    public boolean runTranDeleter() throws IBException {
        return itaThreadFacade.runTranDeleter();
    }
    
    public boolean checkTranDeleter() throws IBException {
        return itaThreadFacade.checkTranDeleter();
    }
    
    public boolean runJobScheduler() throws IBException {
        return schedulerThreadFacade.runJobScheduler();
    }

    public boolean runStatScheduler() throws IBException {
        return schedulerThreadFacade.runStatScheduler();
    }
    
    public boolean runUserScheduler() throws IBException {
        return schedulerThreadFacade.runUserScheduler();
    }
    
    public boolean runBlockFileScheduler() throws IBException {
        return schedulerThreadFacade.runBlockFileScheduler();
    }

    public boolean checkBlockFileScheduler() throws IBException {
        return schedulerThreadFacade.checkBlockFileScheduler(); 
    }
    
    public boolean runHAServer() throws IBException {
        return haServerThreadFacade.runHAServer();
    }

    public boolean checkHAServer() throws IBException {
        return haServerThreadFacade.checkHAServer();    
    }
    
    /**
     * Stops a single scheduler outside the full shutdown(); shutdown() calls the same facade
     * method again as part of its scheduler group.
     */
    public void shutdownBlockFileScheduler() {
        schedulerThreadFacade.shutdownBlockFileScheduler();
    }
    public void shutdownJobScheduler() {
        schedulerThreadFacade.shutdownJobScheduler();
    }

}
