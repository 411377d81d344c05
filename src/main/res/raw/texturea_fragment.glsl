precision mediump float;
uniform float u_Alpha;
uniform sampler2D v_Texture;
varying vec2 texCoord;
void main() {
    vec4 color = texture2D(v_Texture, texCoord);
    gl_FragColor = vec4(color.rgb, u_Alpha * color.a);
}
