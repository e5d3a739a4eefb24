/*
 * Pairs a table of signal codes with an optional character that reacts to signals, so one object
 * can say which code to send and pass received signals on.
 */
package com.seltavex.neiht.character;

import com.seltavex.neiht.character.twodirectioncharacter.ICharacterSignal;

public class UserData
{
	//------------------------------------------------------------------------------------------------------
	//
	//  fields
	//
	//------------------------------------------------------------------------------------------------------
	private ICharacterSignal character;
	private int[] signals;
	
	//------------------------------------------------------------------------------------------------------
	//
	//  Constructor
	//
	//------------------------------------------------------------------------------------------------------
	public UserData(int[] signals)
	{
		this(signals, null);
	}
	
	public UserData(int[] signals, ICharacterSignal character)
	{
		this.signals = signals;
		this.character = character;
	}
	
	//------------------------------------------------------------------------------------------------------
	//
	//  Main Methods
	//
	//------------------------------------------------------------------------------------------------------
	public int sendSignal(int signal)
	{
		// The signal is an index into the table: with {4, 7}, sendSignal(1) returns 7; an index
		// outside the table throws ArrayIndexOutOfBoundsException.
		return signals[signal];
	}
	
	public void receiveSignal(int signal)
	{
		// Without a character, received signals are dropped.
		if(character != null)
			character.receiveSignal(signal);
	}
}
