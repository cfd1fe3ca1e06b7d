/*
 * Checks the text CodeStringUtil gives for auth and response result codes: the number, a colon and
 * a Korean description. A code missing from either table gets the same unknown-code text.
 */
package ib.frame.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CodeStringUtilTest
{
	@Test
	void describesResultCodes()
	{
		// The text starts with 1000, so the success constant and the literal codes go through the
		// same lookup.
		assertEquals("1000: 성공", CodeStringUtil.getAuthCodeRepresentation(CodeStringUtil.AUTH_RES_CODE_SUCCESS));
		assertEquals("1004: 클라이언트 패스워드 틀림", CodeStringUtil.getAuthCodeRepresentation(1004));
		assertEquals("1001: Server Busy (RS 내부 저장 Queue Full)", CodeStringUtil.getResCodeRepresentation(1001));
		assertEquals("1008: SUBJECT 없음", CodeStringUtil.getResCodeRepresentation(1008));
		assertEquals("1009: 전송 권한 없음", CodeStringUtil.getResCodeRepresentation(1009));
		assertEquals("1010: TTL초과", CodeStringUtil.getResCodeRepresentation(1010));
		assertEquals("1011: 첨부 파일 저장 실패", CodeStringUtil.getResCodeRepresentation(1011));
		assertEquals("9999: 알수없는코드", CodeStringUtil.getAuthCodeRepresentation(9999));
		assertEquals("9999: 알수없는코드", CodeStringUtil.getResCodeRepresentation(9999));
	}
}
