// I420 to RGB (BT.601, full range): separate Y, U and V planes, U and V at half size.
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D y_tex;
uniform sampler2D u_tex;
uniform sampler2D v_tex;

void main() {
    float y = texture2D(y_tex, textureCoordinate).r;
    float u = texture2D(u_tex, textureCoordinate).r - 0.5;
    float v = texture2D(v_tex, textureCoordinate).r - 0.5;
    gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);
}
