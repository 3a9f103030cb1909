// Smoothing beauty filter: averages a 5x5 neighbourhood, weighting each sample by how close its
// colour is to the centre, so flat areas (skin) are smoothed while edges stay sharp. uLevel runs
// from 0 (the image unchanged) to 1 (fully smoothed).
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D uTexture;
uniform vec2 uStep;
uniform float uLevel;

void main() {
    vec4 centre = texture2D(uTexture, textureCoordinate);
    vec3 sum = centre.rgb;
    float total = 1.0;
    for (int i = -2; i <= 2; i++) {
        for (int j = -2; j <= 2; j++) {
            vec3 s = texture2D(uTexture, textureCoordinate + vec2(float(i), float(j)) * uStep * 2.0).rgb;
            float w = 1.0 - clamp(distance(s, centre.rgb) * 4.0, 0.0, 1.0);
            sum += s * w;
            total += w;
        }
    }
    gl_FragColor = vec4(mix(centre.rgb, sum / total, uLevel), centre.a);
}
