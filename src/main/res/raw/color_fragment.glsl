precision mediump float;
uniform vec4 u_Tint;
void main() {
    gl_FragColor = u_Tint;
}
