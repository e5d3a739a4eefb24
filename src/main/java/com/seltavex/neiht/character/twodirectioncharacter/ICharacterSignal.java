/*
 * Defines the signal codes a character reports for each side, two preset side tables with their
 * UserData wrappers, and the send and receive methods used to exchange these codes.
 */
package com.seltavex.neiht.character.twodirectioncharacter;

import com.seltavex.neiht.character.UserData;

public interface ICharacterSignal {
	public static final int STANDABLE=0,LEFTSIGNAL=1,DOWNSIGNAL=2,RIGHTSIGNAL=3,UPSIGNAL=0,UNKNOWN=-1;
	public static final int[] SIGNALTYPE1={UNKNOWN,UNKNOWN,UNKNOWN,UNKNOWN},
							SIGNALTYPE2= createSignalType2();

	/**
	 * Index 0 keeps Java's default of 0, which equals STANDABLE and UPSIGNAL, so only that side is
	 * standable and the other three are UNKNOWN.
	 */
	static int[] createSignalType2() {
		int[] signaltype2=new int[4]; 
		signaltype2[1]=UNKNOWN;
		signaltype2[2]=UNKNOWN;
		signaltype2[3]=UNKNOWN;
		return signaltype2;
	}
	final UserData DEFINEDUSERDATATYPE1=new UserData(SIGNALTYPE1),
					DEFINEDUSERDATATYPE2=new UserData(SIGNALTYPE2);
	int sendSignal(int direction);
	void receiveSignal(int signal);
}
