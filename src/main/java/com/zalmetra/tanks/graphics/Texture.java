package com.zalmetra.tanks.graphics;

/**
 * Mutable texture record. Every field is public and is written directly.
 */
public class Texture {
	public int id;
	public boolean bLoaded;
	public String fileName;
	public String name;
	public int magFilter;					// For OpenGL ES	
	public int minFilter;					// For OpenGL ES
	public int wrap;						// For OpenGL ES
}
