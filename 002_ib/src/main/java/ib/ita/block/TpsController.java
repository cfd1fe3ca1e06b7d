package ib.ita.block;

import ib.frame.conf.IBConfiguration;
import ib.frame.exception.SysException;
import ib.frame.util.DateUtil;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;

public class TpsController {
	
	private IBConfiguration itaConf = null;
	
	// 서비스 구분
	private String	serviceType			= null;

	// TPS 컨트롤 기능 사용 여부
	private boolean	cfUseTpsControl		= false;
	
	// TPS 기준 값
	private int		cfTpsValue			= 1;
	
	// TPS 기준 단위
	private int 	cfTpsUnit			= 1;

	// 설정값을 보낼 시작 시간
	private String cfRuntimeStart		= null;

	// 설정값을 보낼 종료 시간
	private String cfRuntimeEnd			= null;
	
	// 클래스의 메서드가 동작하는데 필요한 시간값
	private long lastUpdate				= 0;
	
	private long current				= 0;
	
	private int currentCnt				= 0;
	
	// 현재 인터페이스 발송 시간 여부
	private boolean isWorkingTime		= false;

	/**
	 * 생성자
	 */
	public TpsController (String serviceType) throws SysException {
		this.serviceType = serviceType;
		readITACF();
		
		long currTime = System.currentTimeMillis();
		lastUpdate = currTime;
		current = currTime;
	}
	
	/**
	 * TPS 사용 여부를 반환한다.
	 */
	public boolean useTps() {
		return cfUseTpsControl;
	}
	
	/**
	 * 설정파일의 설정값을 읽는다.
	 */
	private void readITACF() throws SysException {
		String temp = null;
		
		try {
			itaConf = IBConfiguration.getInstance("ita.cf");

			if(serviceType.equals("ITA")){
				// Only the exact value "1" enables TPS control.
				cfUseTpsControl = itaConf.get("tpsc.ita.use", "0").equals("1");
				
				// "처리건수/초단위" 형식으로 설정
				// ex) 1초에 200개를 처리해야 한다면 200/1 로 설정.
				temp = itaConf.get("tpsc.ita.unitpersec", "1/1");					
				String[] divInput = StringUtil.split(temp, "/", true);
				if(divInput != null && divInput.length == 2){
					// Example: "200/1" sets 200 messages per 1-second window. A non-numeric part
					// throws and is wrapped as SysException.
					cfTpsValue = Integer.parseInt(divInput[0]);
					cfTpsUnit = Integer.parseInt(divInput[1]);
				}else{
					throw new SysException("tpsc.ita.unitpersec value is invalid..");
				}
				
				cfRuntimeStart	= itaConf.get("tpsc.ita.starttime", "00:00").trim();
				cfRuntimeEnd	= itaConf.get("tpsc.ita.endtime", "24:00").trim();
			}
			
		} catch (Exception e) {
			throw new SysException(e.getMessage(), e);
		}
	}

	/**
	 * 현재 메시지 발송 중인 시간을 체크한다.
	 */
	public void checkRuntime() {
		if(cfUseTpsControl){
			// Times must be exactly "HH:mm"; both empty means always working, any other shape
			// disables sending control.
			if(cfRuntimeStart.length() == 5 && cfRuntimeEnd.length() == 5){
				isWorkingTime = DateUtil.isWorkingTime(cfRuntimeStart, cfRuntimeEnd);
			}else if(cfRuntimeStart.equals("") && cfRuntimeEnd.equals("")){
				isWorkingTime = true;
			}else{
				isWorkingTime = false;
			}
		}
	}
	
	/**
	 * TPS 값을 조절하기 위하여 현재까지의 처리 건수와 경과 시간을 계산하여 Thread Sleep을 수행한다.
	 */
	public void execute() {
		
		// Until checkRuntime() has set working time, execute() does nothing, so no throttling
		// happens.
		if(!isWorkingTime) return;
		
		currentCnt++;
		
		current = System.currentTimeMillis();
		long interval = current - lastUpdate;
		
		// Example: 200/1 with 200 sends in 700 ms sleeps 1000-700+10 = 310 ms, carrying past the
		// window end.
		if(currentCnt >= cfTpsValue && interval <= (cfTpsUnit * 1000)){
			ThreadUtil.sleep(cfTpsUnit * 1000 - interval + 10);
		}
		
		current = System.currentTimeMillis();
		interval = current - lastUpdate;
		
		// The 10 ms margin matches the extra sleep above, so the window and count reset right
		// after a throttle sleep.
		if(interval > cfTpsUnit * 1000 - 10){
			lastUpdate = current;
			currentCnt = 0;
		}
	}
}
