attribute vec3 Position;
attribute vec3 TexCoord;
uniform vec2 flipXY;
varying vec2 v_texCoord;
void main() {
	v_texCoord = mix(TexCoord.xy, 1.0 - TexCoord.xy, flipXY);
	gl_Position = vec4(Position.xy, 0.0, 1.0);
}
/*ARB_fragment_shader*/
precision mediump float;
uniform sampler2D s_tex_0;
varying vec2 v_texCoord;
void main() {
	gl_FragColor = texture2D(s_tex_0, v_texCoord);
}
