/* Stand-in for AndEngine's VertexBufferObjectManager, written from the game's calls: passed to every drawable; there are no GPU buffers here. */
package org.andengine.opengl.vbo;

public class VertexBufferObjectManager { }
