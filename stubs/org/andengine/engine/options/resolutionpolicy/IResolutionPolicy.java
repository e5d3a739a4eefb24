/* Stand-in for AndEngine's IResolutionPolicy, written from the game's calls: how the camera maps to the surface (the renderer always uses the camera size). */
package org.andengine.engine.options.resolutionpolicy;

/**
 * Declares no methods, unlike AndEngine's.
 */
public interface IResolutionPolicy { }
