#version 300 es
#extension GL_OES_EGL_image_external_essl3 : require
precision mediump float;
uniform sampler2D skin;
uniform samplerExternalOES video;
uniform int externalTexture;
uniform int mode;
uniform float alpha;
uniform float progress;
uniform int flag;
uniform vec3 offset;
uniform int fxFlag;
uniform int fxFlagB;
in vec2 uv;
in vec2 uv2;
in vec2 clipPos;
out vec4 color;

void main() {
    if ((offset.x != 0.0 && clipPos.y > offset.x) || (offset.y != 0.0 && clipPos.x > offset.y)
            || (offset.z != 0.0 && clipPos.y < offset.z)) {
        discard;
    }
    vec4 c;
    float a = alpha;
    if (externalTexture == 1) {
        c = texture(video, uv);
    } else if (fxFlagB == 1) {
        // Effect frames fade from this frame into the next one by alpha.
        c = mix(texture(skin, uv2), texture(skin, uv), alpha);
        a = 1.0;
        if (fxFlag == 1) {
            c.a *= max(c.r, max(c.g, c.b));
        }
    } else {
        c = texture(skin, uv);
    }
    if (flag == 1) {
        c.rgb *= 0.5;
    }
    color = vec4(c.rgb, c.a * a * progress);
}
