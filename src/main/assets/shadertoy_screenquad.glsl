attribute vec3 Position;
void main() {
	gl_Position = vec4(Position.xy, 0.0, 1.0);
}
/*ARB_fragment_shader*/
precision highp float;
uniform vec3 iResolution;
uniform float iGlobalTime;
uniform float iTimeDelta;
uniform int iFrame;
uniform vec3 iChannelResolution[4];
uniform vec4 iMouse;
uniform vec4 iDate;
uniform float iSamplerate;
uniform sampler2D iChannel0;
uniform sampler2D iChannel1;
uniform sampler2D iChannel2;
uniform sampler2D iChannel3;
#include shadertoy_effect.glsl
void main() {
	mainImage(gl_FragColor, gl_FragCoord.xy);
}
