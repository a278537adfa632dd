attribute vec3 Position;
attribute vec3 TexCoord;
uniform mat4 ProjectionMatrix;
uniform mat4 ModelViewMatrix;
void main() {
	gl_Position = ProjectionMatrix * ModelViewMatrix * vec4(Position, 1.0);
}
/*ARB_fragment_shader*/
precision mediump float;
uniform vec4 color;
void main() {
	gl_FragColor = color;
}
