attribute vec4 a_Position;
attribute vec2 a_Texture;
varying vec2 texCoord;
void main() {
    texCoord = a_Texture;
    gl_Position = a_Position;
}
