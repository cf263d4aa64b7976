// Annotations (C3DAnnotationsRenderES): one dark blue that reads on the scene.
#ifdef GL_ES
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
#endif

void main() {
    gl_FragColor = vec4(0.05, 0.15, 0.55, 1.0);
}
