precision mediump float;
uniform vec2 u_Size;
uniform vec3 u_Color;
uniform float u_Border;
varying vec2 v_CurrentPosition;
void main() {
    vec2 edge = min(v_CurrentPosition, u_Size - v_CurrentPosition);
    float glow = clamp(min(edge.x, edge.y) / u_Border, 0.0, 1.0);
    gl_FragColor = vec4(u_Color, 0.7 * glow);
}
