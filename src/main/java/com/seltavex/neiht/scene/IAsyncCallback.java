/*
 * Declares a callback with a work step and a completion step.
 */
package com.seltavex.neiht.scene;

public interface IAsyncCallback 
{
	public void workToDo();
	public void onComplete();
}
