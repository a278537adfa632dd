package org.fb.shadertoy4android;

/**
 * Draws with depth testing off, then always leaves it enabled afterwards.
 */
class HelperObject extends FBObject {

    @Override
    public void draw () {
        //disable z-buffer
        getMain().disableDepthTest();              
        //draw object
        super.draw();
        //re-enable z-buffer
        getMain().enableDepthTest();
    }
    
}
