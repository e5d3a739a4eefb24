package com.seltavex.neiht.scene;

import org.andengine.entity.scene.Scene;

/**
 * Contract for game screens: key input, the AndEngine scene, disposal.
 */
public interface IKageScene {
	/**
	 * nhận mã phim được ấn
	 * 
	 * @param pKeyCode
	 */
	public void receiveKeyCode(int pKeyCode);

	/**
	 * trả về scene
	 */
	public Scene getScene();

	/**
	 * giải phóng scene
	 */
	public void dispose();
}
