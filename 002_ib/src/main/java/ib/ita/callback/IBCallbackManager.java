/*
 * Creates user-supplied callback objects by reflection for four hook kinds (ITA, USC, ATT, DBS).
 * Each kind is controlled by an on/off flag and a class name, both set beforehand through the
 * setters. A caller enables a kind, sets its class name, then calls the matching get...Instance
 * method. That method loads the named class, checks that it directly implements the expected
 * interface, and builds it through its no-argument constructor. A disabled kind yields null, and
 * loading, checking or construction failures surface as IBException. The shared manager comes from
 * getInstance, while its flags and names are plain unsynchronized fields.
 */
package ib.ita.callback;

import ib.frame.exception.IBException;

/**
 ************************************************
 * 각종 콜백메소드를 관리하는  클래스
 ************************************************
 */

public class IBCallbackManager {

	/**
	 ************************************************
	 * 개발자가 정의한 각 콜백 사용 유무
	 ************************************************
	 */
	private boolean useItaCallback;
	private boolean useUscCallback;
	private boolean useAttCallback;
	private boolean useDbsCallback;
	
	/**
	 ************************************************
	 * 개발자가 정의한 각 콜백 클래스 이름
	 ************************************************
	 */
	private String  itaCallbackClassName;
	/**
	 * A name is read by Class.forName only when its flag is true, so it must be set before that
	 * flag is enabled and the instance is requested.
	 */
	private String  uscCallbackClassName;
	private String  attCallbackClassName;
	private String  dbsCallbackClassName;

	/**
	 * Created lazily by getInstance and stays null until the first call.
	 */
	private static IBCallbackManager instance = null;

	public void setUseItaCallback(boolean _useItaCallback) {
		this.useItaCallback = _useItaCallback;
	}
	
	public boolean getUseItaCallback() {
		return this.useItaCallback;
	}
	
	public void setUseUscCallback(boolean _useUscCallback) {
		this.useUscCallback = _useUscCallback;
	}

	public boolean getUseUscCallback() {
		return this.useUscCallback;
	}
	
	public void setUseAttCallback(boolean _useAttCallback) {
		this.useAttCallback = _useAttCallback;
	}

	public boolean getUseAttCallback() {
		return this.useAttCallback;
	}

	public void setUseDbsCallback(boolean _useDbsCallback) {
		this.useDbsCallback = _useDbsCallback;
	}

	public boolean getUseDbsCallback() {
		return this.useDbsCallback;
	}
	
	public void setItaCallbackClass(String _itaCallbackClassName) {
		this.itaCallbackClassName = _itaCallbackClassName;
	}
	
	public void setUscCallbackClass(String _uscCallbackClassName) {
		this.uscCallbackClassName = _uscCallbackClassName;
	}

	public void setAttCallbackClass(String _attCallbackClassName) {
		this.attCallbackClassName = _attCallbackClassName;
	}
	
	public void setDbsCallbackClass(String _dbsCallbackClassName) {
		this.dbsCallbackClassName = _dbsCallbackClassName;
	}

    /** 
     ************************************************
     * IBCallbackManager class 의 Instance 반환
     * @return  IBCallbackManager Class Instance
     ************************************************
     */
	public static synchronized IBCallbackManager getInstance() {
		
		// The method is synchronized on the class, so the check and the creation happen as one
		// step and concurrent first callers all receive the same object.
		if(null != instance) return instance;
		
		instance = new IBCallbackManager();
		
		return instance;
	}
	 
    /** 
     ************************************************
     * ITA 콜백 Class를 Instance화 함.
     * 
     * @return	IBITACallback을 implements한 사용자 Instance
     * @exception 인스턴스 생성 실패시 오류 발생 
     ************************************************
     */
    public IBITACallback getItaCallbackInstance() throws IBException {
		
    	Class<?> callbackClass = null;
    	
    	// The flag is tested before any reflection, so an unset or wrong class name is never
    	// touched while the kind is off. Callers must treat null as "no callback configured".
    	if(!useItaCallback) return null;
		
		try {
			callbackClass = Class.forName(itaCallbackClassName);
			// Only interfaces named in the class's own implements clause count. A class that gets
			// IBITACallback through a superclass or a subinterface is rejected here, even though
			// the cast below would work.
			if (!isIBCallbackClass(callbackClass, IBITACallback.class)) {
				throw new IBException(callbackClass.getName()+" has not been implemented IBItaCallback Interface");
			}
				
			// Class.newInstance needs an accessible no-argument constructor. A missing one raises
			// InstantiationException and an inaccessible one raises IllegalAccessException, and
			// both are rewrapped below.
			return (IBITACallback)callbackClass.newInstance();
			
		} catch (ClassNotFoundException e) {
			throw new IBException(e.getMessage(), e);
		} catch (InstantiationException e) {
			throw new IBException(e.getMessage(), e);
		} catch (IllegalAccessException e) {
			throw new IBException(e.getMessage(), e);
		} 		
	}	 

    /** 
     ************************************************
     * USC 콜백 Class를 Instance화 함.
     * 
     * @return	IBUSCCallback을 implements한 사용자 Instance
     * @exception 인스턴스 생성 실패시 오류 발생 
     ************************************************
     */
    public IBUSCCallback getUscCallbackInstance() throws IBException {
		
    	Class<?> callbackClass = null;
    	
    	// Follows the same steps as the ITA method: null when off, otherwise load, check direct
    	// implementation, then instantiate.
    	if(!useUscCallback) return null;
		
		try {
			callbackClass = Class.forName(uscCallbackClassName);
			if (!isIBCallbackClass(callbackClass, IBUSCCallback.class)) {
				throw new IBException(callbackClass.getName()+" has not been implemented IBUscCallback Interface");
			}
				
			return (IBUSCCallback)callbackClass.newInstance();
			
		} catch (ClassNotFoundException e) {
			throw new IBException(e.getMessage(), e);
		} catch (InstantiationException e) {
			throw new IBException(e.getMessage(), e);
		} catch (IllegalAccessException e) {
			throw new IBException(e.getMessage(), e);
		} 		
	}	 
    
    /** 
     ************************************************
     * ATT 성공건 콜백 Class를 Instance화 함.
     * 
     * @return	IBATTCallback을 implements한 사용자 Instance
     * @exception 인스턴스 생성 실패시 오류 발생 
     ************************************************
     */
    public IBATTCallback getAttCallbackInstance() throws IBException {
		
    	Class<?> callbackClass = null;
    	
    	// Nothing is cached, so every call builds a new ATT callback object. Callers that want one
    	// shared object must keep the returned reference.
    	if(!useAttCallback) return null;
		
		try {
			callbackClass = Class.forName(attCallbackClassName);
			if (!isIBCallbackClass(callbackClass, IBATTCallback.class)) {
				throw new IBException(callbackClass.getName()+" has not been implemented IBATTCallback Interface");
			}
				
			return (IBATTCallback)callbackClass.newInstance();
			
		} catch (ClassNotFoundException e) {
			throw new IBException(e.getMessage(), e);
		} catch (InstantiationException e) {
			throw new IBException(e.getMessage(), e);
		} catch (IllegalAccessException e) {
			throw new IBException(e.getMessage(), e);
		} 		
	}
    
    /** 
     ************************************************
     * DBS 콜백 Class를 Instance화 함.
     * 
     * @return	IBDBSCallback을 implements한 사용자 Instance
     * @exception 인스턴스 생성 실패시 오류 발생 
     ************************************************
     */
    public IBDBSCallback getDbsCallbackInstance() throws IBException {
		
    	Class<?> callbackClass = null;
    	
    	// The DBS hook supplies database passwords, so with the flag off the caller gets null and
    	// must obtain the password some other way.
    	if(!useDbsCallback) return null;
		
		try {
			callbackClass = Class.forName(dbsCallbackClassName);
			if (!isIBCallbackClass(callbackClass, IBDBSCallback.class)) {
				throw new IBException(callbackClass.getName()+" has not been implemented IBDBSCallback Interface");
			}
			
			return (IBDBSCallback)callbackClass.newInstance();
			
		} catch (ClassNotFoundException e) {
			throw new IBException(e.getMessage(), e);
		} catch (InstantiationException e) {
			throw new IBException(e.getMessage(), e);
		} catch (IllegalAccessException e) {
			throw new IBException(e.getMessage(), e);
		} 		
	}	         
    
    /**
     ************************************************
     * 해당 클래스가 지정된 인터페이스를 직접 구현하고 있는지 확인함.
     *
     * @param   srcClass    Class 객체
     * @param   destClass   Checking 해야 하는 Interface Class 객체
     * @return  인터페이스 구현 유무
     ************************************************
     */
    public boolean isIBCallbackClass(Class<?> srcClass, Class<?> destClass) {

        // getInterfaces lists only the directly declared interfaces, in declaration order. For
        // example, a class declared "implements IBITACallback, Runnable" yields two entries and
        // matches at index 0, giving true. A subclass of it with no implements clause yields an
        // empty array, so the loop never runs and the result stays false.
        Class<?>[] implClasses = srcClass.getInterfaces();
        boolean result = false;

        for (int i = 0; i < implClasses.length; i++) {

            if (implClasses[i].equals(destClass)) {
                result = true;
                break;
            }
        }

        return result;
    }    
}
