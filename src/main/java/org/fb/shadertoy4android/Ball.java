/*
 * Represents a ball that draws a soft shadow on the table plane, then a ball mesh chosen from
 * three detail levels by distance, and can keep a polyline of its past positions. Its position
 * lives in elements 12 to 14 of the inherited transform, and the shadow offset, the detail choice
 * and the trace points all read it from there. render draws the shadow, then the textured ball,
 * then the trace in debug or trace mode. addTracePoint has to be called as the ball moves for the
 * trace to gain points.
 */
package org.fb.shadertoy4android;

import android.opengl.GLES30;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

class Ball extends FBObject {
    private Texture tex, rtex, stex, scratchtex;
    private GL10 gl;
    private boolean fallen = false;
    private boolean potted = false;
    private float _r;           // ball radius

    private FBObject shadowObj = null;
    private FBObject ballObj = null;
    private ArrayList<Float> trace = new ArrayList<>();          // list of trace points
    private FloatBuffer traceBuffer = null;
    private boolean drawTrace = false;
    private static FBObject dummyObj = new FBObject();

    public Ball(String name, float x, float y, float z, Texture _tex, Texture _rtex, Texture _stex, Texture _scratchtex, FBObject _ballObj) {
        this.gl = getMain().gl;
        this._r = 0.03f;
        this.tex = _tex;
        this.rtex = _rtex;
        this.stex = _stex;
        this.scratchtex = _scratchtex;
        setName(name);
        // Position goes straight into the translation slots of the transform, which render, draw
        // and addTracePoint read back.
        transform[12] = x;
        transform[13] = y;
        transform[14] = z;
        this.ballObj = _ballObj;

        // create shadow
        FBObject o = new FBObject();
        // The shadow is a square of side 2*_r (0.06 with the default radius), lifted 0.002 above
        // z=0 and drawn as a four-vertex strip with texture corners 0..1.
        o.glBegin(GLES30.GL_TRIANGLE_STRIP);
        o.glTexCoord2f(0, 0);
        o.glVertex3f(-_r, -_r, 0.002f);
        o.glTexCoord2f(1, 0);
        o.glVertex3f(_r, -_r, 0.002f);
        o.glTexCoord2f(0, 1);
        o.glVertex3f(-_r, _r, 0.002f);
        o.glTexCoord2f(1, 1);
        o.glVertex3f(_r, _r, 0.002f);
        o.glEnd();
        o.compileElemArrays();
        shadowObj = o;
    }

    static float fcos(float x) { return (float)Math.cos(x); }
    static float fsin(float x) { return (float)Math.sin(x); }

    public boolean getFallen() {
        return fallen;
    }
    public void setFallen(boolean b) { fallen = b; }

    public final float getDiameter() { return 2.0f * _r; }
    /**
     * Only _r changes: getDiameter and the shadow offset in render follow it, but the shadow quad
     * keeps the size built in the constructor.
     */
    public void setDiameter(float d) { _r = 0.5f * d;}

    @Override
    public void render() {
        if (getVisible()) {
            GL10 gl = getMain().gl;
            // Without a GL10 handle the replacement shader is applied for the shadow pass and
            // removed again after popModelView.
            if (getMain().gl==null) getMain().replaceShader.apply();

            getMain().pushModelView();
            float lighth = 3.0f;  // light height
            // Pushes the shadow outward by lighth/(lighth-_r). With _r 0.03 the factor is 3/2.97,
            // about 1.0101, so a ball at x=1 casts its shadow at about x=1.0101.
            float lightfact = lighth / (lighth - _r);
            getMain().translateModelView(transform[12] * lightfact, transform[13] * lightfact, 0.0f);
            stex.bind();
            if (gl != null) {
                gl.glEnable(GLES30.GL_BLEND);
                // These blend factors multiply the framebuffer by (1 - shadow texel), darkening it
                // without adding colour. Depth writes are off so the flat shadow does not hide
                // what is drawn after it.
                gl.glBlendFunc(GLES30.GL_ZERO, GLES30.GL_ONE_MINUS_SRC_COLOR);
                gl.glDepthMask(false);
            } else {
                GLES30.glEnable(GLES30.GL_BLEND);
                GLES30.glBlendFunc(GLES30.GL_ZERO, GLES30.GL_ONE_MINUS_SRC_COLOR);
                GLES30.glDepthMask(false);
            }
            shadowObj.draw();
            if (gl != null) {
                gl.glDisable(GLES30.GL_BLEND);
                gl.glDepthMask(true);
            } else {
                GLES30.glDisable(GLES30.GL_BLEND);
                GLES30.glDepthMask(true);
            }
            getMain().popModelView();
            if (getMain().gl==null) getMain().replaceShader.remove();

            getMain().enableBlend();
            tex.bind();
            // Unit 0 always gets the main texture; the reflection and scratch textures are
            // optional and go to units 1 and 2.
            if (rtex!=null) rtex.bind(1);
            if (scratchtex!=null) scratchtex.bind(2);
            getMain().pushModelView();
            getMain().multModelView(transform);
            draw();
            getMain().popModelView();
            getMain().disableBlend();

            if (getDebug() || drawTrace) drawTrace();
        }
    }

    void setTrace(boolean tr) {
        drawTrace = tr;
    }
    boolean getTrace() {
        return drawTrace;
    }
    void drawTrace() {
        getMain().colorShader.apply();
        getMain().colorShader.setUniform3f("color", 0.5f,0.5f,0.5f );
        dummyObj.draw();
        // A new direct buffer in native byte order, 4 bytes per float, is built from the whole
        // trace on every call. An empty trace gives capacity 0 and a draw count of 0.
        traceBuffer = ByteBuffer
                .allocateDirect(trace.size() * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        int i;
        for (i = 0; i < trace.size(); i++) traceBuffer.put(trace.get(i));
        ((Buffer) traceBuffer).position(0);
        int attribPosition = getActualShaderAttrib("Position");
        GLES30.glVertexAttribPointer(attribPosition, 3, GLES30.GL_FLOAT, false, 0, traceBuffer);
        GLES30.glEnableVertexAttribArray(attribPosition);
        // Each point is three floats, so the vertex count is capacity/3; 9 floats draw a 3-vertex
        // line strip.
        GLES30.glDrawArrays(GLES30.GL_LINE_STRIP, 0, traceBuffer.capacity()/3);

        getMain().colorShader.remove();
    }

    public void clearTrace() {
        // The trace is cleared only in debug or trace mode, the same condition under which points
        // are recorded.
        if (getDebug() || drawTrace) {
            trace.clear();
        }
    }

    /**
     * Unlike the no-argument overload, this adds the point whatever the debug and trace flags are.
     */
    public void addTracePoint(float x, float y, float z) {
        trace.add(x);
        trace.add(y);
        trace.add(z);
    }

    public void addTracePoint() {
        if (getDebug() || drawTrace) {
            int s = trace.size();
            // The current position is appended only when it differs from the last stored point, so
            // a resting ball adds no duplicates. The comparison unboxes the stored Floats and
            // compares them exactly.
            if (s < 3 || trace.get(s - 3) != transform[12] || trace.get(s - 2) != transform[13] || trace.get(s - 1) != transform[14]) {
                trace.add(transform[12]);
                trace.add(transform[13]);
                trace.add(transform[14]);
            }
        }
    }

    // actual ball drawing routine
    // draws child LOD corresponding to distance from the camera
    @Override
    public void draw() {
        float[] distv = {0, 0, 0, 0};
        Matrix.multiplyMV(distv, 0, getMain().worldViewMatrix, 0, transform, 12);
        // Detail level is 4 divided by the view-space distance, truncated and capped at 2.
        // Distance 1.5 gives 2, distance 3 gives 1, and any distance above 4 gives 0.
        int lod = (int) (4.0 / Matrix.length(distv[0], distv[1], distv[2]));
        if (lod > 2) lod = 2;
        ballObj.getChild(lod).draw();
    }

    public String getBallName() {
        String name=getName();
        // Names made of 'r' and a digit, such as r3, report as "red"; other names pass through
        // unchanged. The name must have at least two characters.
        if (name.charAt(0)=='r' && name.charAt(1)>='0' && name.charAt(1)<='9') name="red";
        return name;
    }
}
