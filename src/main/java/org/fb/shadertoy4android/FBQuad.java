/*
 * Builds a quad as a four-vertex triangle strip spanning −1..1 in x and y at z 0.001, with texture
 * coordinates 0..1, on the first `update` or `render` call; `init` prevents it from being built
 * twice.
 */
package org.fb.shadertoy4android;

import android.opengl.GLES30;

class FBQuad extends FBObject {

	boolean init = false;

	void createMyQuad() {
		glBegin(GLES30.GL_TRIANGLE_STRIP);
		glTexCoord2f( 0,0 ); 	glVertex3f( -1 , -1, 0.001f);
		glTexCoord2f( 1,0 ); 	glVertex3f( 1 , -1, 0.001f);
		glTexCoord2f( 0,1 ); 	glVertex3f( -1 , 1, 0.001f);
		glTexCoord2f( 1,1 ); 	glVertex3f( 1 , 1, 0.001f);
		glEnd();
		compileElemArrays();
	}

	@Override
	public void update() {
		if (!init) {
			init = true;
			createMyQuad();
		}
		super.update();
	}

	@Override
	public void render() {
		if (!init) {
			init = true;
			createMyQuad();
		}
		super.render();
	}
}
