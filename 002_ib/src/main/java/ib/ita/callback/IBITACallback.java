package ib.ita.callback;

/** 
 ************************************************
 * ITA Queue 전송 과정에 개발자의 각 단계별 데이터 처리를 위한 콜벡 인터페이스
 ************************************************
 */
public interface IBITACallback {
    
  /**
   **************************************************
   * 데이터를 Enque 한 후 실행되는 부분
   * 
   * @param connectType			Connection Type
   * @param execId              실행ID
   * @param queueIndex          Enque Queue Index(1..N)
   * @param sender              발신자
   * @param receiver            수신자
   * @param sendObjectBytesLen  Enque 메시지 크기
   ******************************************************
   */
  public void doAfterEnque(int connectType, String execId, int queueIndex, String sender, String receiver, String sendObjectBytesLen);
  
  /**
   **************************************************
   * Send 메소드에서 데이터를 보낸 후 실행되는 부분
   * 
   * @param msgId                  메시지아이디
   * @param resultData             전송데이터 - 전송결과 + "," + 결과메시지 + ","  
   ******************************************************
   */
  public void doAfterSend(String msgId, String resultData);
  
  /**
   **************************************************
   * Receive 에서 데이터를 받은후 실행되는 부분
   * 
   * @param msgId                  메시지아이디
   * @param result                 처리결과
   * @param data                   수신 데이터
   * @param msgErrLog              오류 메시지
   * @param processTime            전송과정에 소모된 시간(밀리세컨드)
   * @param receive                Peek / Did
   ******************************************************
   */
  public void doAfterReceive(String msgId, int result, String data, String msgErrLog, int processTime, long receive);
  
  /**
   **************************************************
   * 메세지를 Deque한 후 실행되는 부분
   * 
   * @param connectType		Connection Type
   * @param execId              실행ID
   * @param result              처리결과
   * @param data                Deque 데이터
   * @param sender              발신자
   * @param receiver            수신자ID
   * @param didTime             처리시간
   ******************************************************
   */
  public void doAfterDeque(int connectType, String execId, int result, String data, String sender, String receiver, long didTime);
}
