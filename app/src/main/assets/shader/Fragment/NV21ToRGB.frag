// NV21 to RGB (BT.601, full range): a Y plane and a half-size interleaved chroma plane
// (V, then U), uploaded as luminance-alpha, so the first byte is in .r and the second in .a.
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D y_tex;
uniform sampler2D uv_tex;

void main() {
    vec4 chroma = texture2D(uv_tex, textureCoordinate);
    float y = texture2D(y_tex, textureCoordinate).r;
    float u = chroma.a - 0.5;
    float v = chroma.r - 0.5;
    gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);
}
