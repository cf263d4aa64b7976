// Depth pre-pass on mobile (C3DShellRendererES): only the depth counts.
#ifdef GL_ES
precision mediump float;
#endif

void main() {
    gl_FragColor = vec4(0.0);
}
