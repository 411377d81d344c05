precision mediump float;
uniform vec4 u_Tint;
uniform sampler2D v_Texture;
varying vec2 texCoord;
void main() {
    gl_FragColor = u_Tint * texture2D(v_Texture, texCoord);
}
