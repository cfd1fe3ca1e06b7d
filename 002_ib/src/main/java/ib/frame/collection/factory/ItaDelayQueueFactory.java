/*
 * Lazily creates one shared IBDelayQueue of FaultDelayed items and returns that same queue on
 * every later call; getInstance is synchronized, so concurrent first calls create it only once.
 */
package ib.frame.collection.factory;

import ib.frame.collection.FaultDelayed;
import ib.frame.collection.IBDelayQueue;

public class ItaDelayQueueFactory {

	private static IBDelayQueue<FaultDelayed> faultQue = null;
	
	// 객체생성을 완료후 사용.
	public static synchronized IBDelayQueue<FaultDelayed> getInstance() {
		// 객체가 null이면 생성
		if(faultQue == null){
			synchronized (IBDelayQueue.class) {
				faultQue = new IBDelayQueue<FaultDelayed>();
			}
		}

		return faultQue;
	}
	
}
