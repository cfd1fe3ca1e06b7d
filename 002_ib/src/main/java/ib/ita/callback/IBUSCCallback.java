package ib.ita.callback;

/**
 ************************************************
 * 전송과정의 SendLog Callback Interface
 ************************************************
 */
public interface IBUSCCallback {
  
  /** 
   ***************************************************
   * 전송과정의 SendLog Callback
   * 
   * @param priority       데이터우선순위
   * @param sendSize       송신메시지양
   *******************************************************
   */
  public void run(int priority, int sendSize);

}
