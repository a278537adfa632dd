attribute vec3 Position;
void main() {
	gl_Position = vec4(Position.xy, 0.0, 1.0);
}
/*ARB_fragment_shader*/
precision mediump float;
void main() {
	gl_FragColor = vec4(1.0, 0.0, 0.0, 1.0);
}
