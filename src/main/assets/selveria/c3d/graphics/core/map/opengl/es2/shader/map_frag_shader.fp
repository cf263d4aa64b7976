// Map components and grid (C3DHyperMapRendererES): shaded colours scaled by u_lineColor; unlit ids when u_cselection is 1.
#ifdef GL_ES
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
#endif

uniform int u_cselection;
uniform float u_lineColor;

varying vec4 v_color;
varying float v_light;

void main() {
    if (u_cselection == 1) {
        gl_FragColor = v_color;
        return;
    }
    gl_FragColor = vec4(v_color.rgb * v_light * u_lineColor, v_color.a);
}
