/*
 * Checked exception for game state errors, offering the four standard Exception constructor forms
 * that pass message and cause straight to the superclass.
 */
package com.seltavex.neiht.gamestate.exception;

public class GameStateExeption extends Exception 
{
	private static final long serialVersionUID = -5374464792506398646L;

	public GameStateExeption() 
	{
		super();
	}

	public GameStateExeption(String pDetailMessage, Throwable pThrowable) 
	{
		super(pDetailMessage, pThrowable);
	}

	public GameStateExeption(String pDetailMessage) 
	{
		super(pDetailMessage);
	}

	public GameStateExeption(Throwable pThrowable) 
	{
		super(pThrowable);
	}

}
