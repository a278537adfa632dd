attribute vec3 Position;
attribute vec3 TexCoord;
uniform float rotation;
uniform float facing;
uniform vec2 flipXY;
varying vec2 v_texCoord;
void main() {
	vec2 uv = mix(TexCoord.xy, 1.0 - TexCoord.xy, flipXY) - 0.5;
	float a = radians(rotation);
	uv = mat2(cos(a), sin(a), -sin(a), cos(a)) * uv;
	uv.x *= mix(-1.0, 1.0, facing);
	v_texCoord = uv + 0.5;
	gl_Position = vec4(Position.xy, 0.0, 1.0);
}
/*ARB_fragment_shader*/
#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES s_tex_0;
varying vec2 v_texCoord;
void main() {
	gl_FragColor = texture2D(s_tex_0, v_texCoord);
}
