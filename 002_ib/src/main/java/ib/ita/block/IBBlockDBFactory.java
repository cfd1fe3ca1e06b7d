package ib.ita.block;

import ib.frame.exception.SysException;

public class IBBlockDBFactory {
	
	private static IBBlockDB blockDB = null;
	
	public static IBBlockDB getInstance() throws SysException {
		// The check is outside the lock and nothing checks again inside, so two first callers may
		// each build a separate instance.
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
