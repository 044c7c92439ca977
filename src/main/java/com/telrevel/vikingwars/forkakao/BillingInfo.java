package com.telrevel.vikingwars.forkakao;

/**
 * A platform purchase: the gem pack, its price and whether it is a gift.
 */
public class BillingInfo {
	public int 		m_iGid;
	public int 		m_iMoney;
	public boolean 	m_bIsGift = false;

	public BillingInfo(int _iGid, int _iMoney) {
		m_iGid = _iGid;
		m_iMoney = _iMoney;
	}
}
