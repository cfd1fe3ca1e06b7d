package ib.ita.callback;

/** 
 ************************************************
 * DBS 등록과정에서  Password 설정을 위한 콜벡 인터페이스
 ************************************************
 */
public interface IBDBSCallback {
    
  /**
   **************************************************
   * Database의 패스워드를 지정할 수 있습니다. 
   * <br>JNDI방식과 같이 패스워드를 별도로 설정할 수 있습니다.
   * 
   * @param dbType      데이터베이스 타입
   * @param url         데이터베이스 URL
   * @param userId      사용자 ID
   * @param dsName      DatasourceName
   * @return String     패스워드
   ******************************************************
   */
  String getDBPassword(int dbType, String url, String userId, String dsName);
}
