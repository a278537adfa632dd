package org.fb.shadertoy4android;

/**
 * A named parameter of an FBObject: size floats held in the owner's own array, so that a set
 * reaches the code that reads that array.
 */
class FBParameter {
	private String name;
	private int size;
	private float[] values;

	FBParameter(String name, int size, float[] values) {
		this.name = name;
		this.size = size;
		this.values = values;
	}

	String getName() {
		return name;
	}

	/**
	 * Indices at or past size are ignored.
	 */
	void set(int i, float v) {
		if (i < size)
			values[i] = v;
	}
}
