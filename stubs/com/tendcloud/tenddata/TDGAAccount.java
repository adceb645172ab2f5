/*
 * Stand-in for the TalkingData Game Analytics SDK (not served by any registry): the player's
 * account. What it is told goes to TalkingDataGA.told.
 */
package com.tendcloud.tenddata;

public class TDGAAccount {
	public enum AccountType {
		ANONYMOUS, REGISTERED, TYPE1, TYPE2, TYPE3, TYPE4, TYPE5, TYPE6, TYPE7, TYPE8, TYPE9, TYPE10
	}

	private final String accountId;

	private TDGAAccount(String accountId) {
		this.accountId = accountId;
	}

	public static TDGAAccount setAccount(String accountId) {
		TalkingDataGA.tell("setAccount:" + accountId);
		return new TDGAAccount(accountId);
	}

	public void setAccountName(String name) {
		TalkingDataGA.tell("setAccountName:" + accountId + "," + name);
	}

	public void setAccountType(AccountType type) {
		TalkingDataGA.tell("setAccountType:" + accountId + "," + type);
	}

	public void setLevel(int level) {
		TalkingDataGA.tell("setLevel:" + accountId + "," + level);
	}
}
