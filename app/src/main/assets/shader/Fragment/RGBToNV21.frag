// RGB to NV21 (BT.601, full range) for read-back. The target is width/4 x height*3/2 RGBA
// pixels, so glReadPixels returns the NV21 bytes in order: rows below uSize.y hold four Y
// values each, the rows above hold V, U pairs of two 2x2 blocks. Row 0 of the result is the
// top of the image, which is the last row of the texture.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
varying vec2 textureCoordinate;
uniform sampler2D uTexture;
uniform vec2 uSize;

vec3 rgbAt(float x, float y) {
    return texture2D(uTexture, vec2(x / uSize.x, 1.0 - y / uSize.y)).rgb;
}

float luma(vec3 c) {
    return dot(c, vec3(0.299, 0.587, 0.114));
}

vec2 vu(vec3 c) {
    return vec2(dot(c, vec3(0.5, -0.419, -0.081)), dot(c, vec3(-0.169, -0.331, 0.5))) + 0.5;
}

void main() {
    float x = floor(gl_FragCoord.x) * 4.0;
    float row = floor(gl_FragCoord.y);
    if (row < uSize.y) {
        float y = row + 0.5;
        gl_FragColor = vec4(luma(rgbAt(x + 0.5, y)), luma(rgbAt(x + 1.5, y)),
                luma(rgbAt(x + 2.5, y)), luma(rgbAt(x + 3.5, y)));
    } else {
        float y = (row - uSize.y) * 2.0 + 1.0;
        gl_FragColor = vec4(vu(rgbAt(x + 1.0, y)), vu(rgbAt(x + 3.0, y)));
    }
}
