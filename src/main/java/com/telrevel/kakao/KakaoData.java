package com.telrevel.kakao;

/**
 * The Kakao player of this device, filled by gemsKakao; empty while there is no Kakao session.
 */
public class KakaoData {
	private static KakaoData ms_data = null;

	private String m_strUserId = "";
	private String m_strNickname = "";

	public static KakaoData getInstance() {
		if (ms_data == null) {
			ms_data = new KakaoData();
		}
		return ms_data;
	}

	public String getUserId() {
		return m_strUserId;
	}

	public String getNickname() {
		return m_strNickname;
	}

	public void setUser(String _strUserId, String _strNickname) {
		m_strUserId = _strUserId;
		m_strNickname = _strNickname;
	}
}
