// Ground grid (C3DSceneGridRendererES): grey lines every twentieth of the quad, the rest left out.
#ifdef GL_ES
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
#endif

varying vec2 v_texcoords;

void main() {
    vec2 cell = fract(v_texcoords * 20.0);
    if (min(cell.x, cell.y) > 0.03) {
        discard;
    }
    gl_FragColor = vec4(0.6, 0.6, 0.6, 1.0);
}
