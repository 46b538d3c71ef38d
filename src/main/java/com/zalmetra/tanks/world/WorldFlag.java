package com.zalmetra.tanks.world;

import com.zalmetra.tanks.utils.MemFileReader;

import java.io.IOException;

import net.rim.device.api.math.Matrix4f;

/////////////////////////////////////////////
// Named world flag with a transform and integer and text data.
/////////////////////////////////////////////

public class WorldFlag {

// Member vars.
private String m_Name;
private String m_Type;
private Matrix4f m_mLocal;
private int[] m_IntData;
private String[] m_TextData;

public WorldFlag() {
	m_mLocal = new Matrix4f();
	m_IntData = new int[4];
	// Four slots each. getIntData and getTextData accept indexes 0 to 3.
	m_TextData = new String[4];
}

// Entity data references.
public String getName() {
	return m_Name;
}

public String getType() {
	return m_Type;
}

public Matrix4f getTransform() {
	// This returns the live matrix, so changes made by callers alter this flag.
	return m_mLocal;
}

public int getIntData(int i) {
	return m_IntData[i];
}

public String getTextData(int i) {
	return m_TextData[i];
}

// Clone operator.
public WorldFlag clone() {
	// Create the new entity.
	WorldFlag flag = new WorldFlag();
	// Clone its' data members (doesn't need to actually copy strings, just refs).
	flag.m_Name = m_Name;
	flag.m_Type = m_Type;
	// The matrix and arrays are copied. Strings are shared, since they are immutable.
	flag.m_mLocal.set(m_mLocal);
	System.arraycopy(m_IntData, 0, flag.m_IntData, 0, 4);
	System.arraycopy(m_TextData, 0, flag.m_TextData, 0, 4);
	// Return the new entity.
	return flag;
}

// Load this flag from a file stream.
public void load(MemFileReader memFile) throws IOException {
	// Get the entity's name.
	m_Name = memFile.readString().toLowerCase();
	// Get the entity's type.
	m_Type = memFile.readString();
	// The type may be null and is lowercased only when present. The name is lowercased above
	// without such a check.
	if(m_Type != null) m_Type = m_Type.toLowerCase();
	// Read the entity's transformation matrix.
	memFile.readMatrix4x3f(m_mLocal);
	// Read the integer data values.
	for(int i = 0; i < 4; i++)
		m_IntData[i] = memFile.readInt();
	// Read the text data values.
	for(int i = 0; i < 4; i++)
		m_TextData[i] = memFile.readString();
}

/**
 * After this, the getters and clone fail on the nulled fields.
 */
public void unload() {
	m_Name = null;
	m_Type = null;
	m_mLocal = null;
	m_IntData = null;
	m_TextData = null;
}



}
