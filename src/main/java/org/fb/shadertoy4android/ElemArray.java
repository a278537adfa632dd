package org.fb.shadertoy4android;

import java.nio.ShortBuffer;
import java.util.ArrayList;

class ElemArray {
    public float[] n = {0, 0, 1};  // normal to plane of triangle/quad
    public float[] t = {0, 0, 0};  // texture coordinates
    public float[] t1 = {0, 0, 0};  // channel 1 tex coords
    public float[] t2 = {0, 0, 0};  // channel 2 tex coords
    public ShortBuffer indexBuffer = null;   // index buffer
    public boolean hasTexCoord1 = false;
    public boolean hasTexCoord2 = false;
    int primType;
    public int indexVB = 0;  // index to vertex buffer
    public ArrayList<Integer> indices;

    public ElemArray(int prim) {
        primType = prim;
        indices = new ArrayList<>();
    }
}
