package ib.ita.block;

import ib.frame.exception.SysException;

public class IBBlockDBFactory {
	
	private static IBBlockDB blockDB = null;
	
	public static synchronized IBBlockDB getInstance() throws SysException {
		// The method is synchronized, so concurrent first calls still build only one instance.
		if (blockDB == null) {
			synchronized (IBBlockDB.class) {
				blockDB = new IBBlockDB();
			}
		}
		
		return blockDB;
	}
	
	public static void main(String[] args) {
	}

}
