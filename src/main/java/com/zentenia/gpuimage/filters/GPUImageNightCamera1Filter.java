/*
 * Renders a timed night-camera look entirely in one fragment shader: the constructor only passes
 * the shader source to the parent class. Each fragment samples fifteen textures at their own
 * coordinates. The first three are composited into one color. When the first two are opaque, their
 * composite is a plain per-channel product: base 0.5 and overlayer 0.6 give 0.3. The third
 * texture's rgb is then added, and the composite's rgb is added after being scaled by its own
 * alpha and by the third texture's remaining transparency. That color goes through blend, which
 * simply calls overlayblend, twice, using one of six texture pairs picked from iGlobalTime. The
 * shader-global floats period, interval, chastnoe and cel are rewritten in main for every
 * fragment, so nothing carries from one pixel to the next.
 */
package com.zentenia.gpuimage.filters;

/**
 * Multiplies the second input texture onto the first, layers the third on top,
 * then overlays one of six texture pairs chosen by iGlobalTime.
 */
public class GPUImageNightCamera1Filter extends GPUImageMultiple14InputFilter {
    /**
     * The pair comes from period, the fractional part of iGlobalTime/3: interval doubles the time,
     * chastnoe divides it by six, and cel truncates toward zero. Bands are 0.17 wide, so each of
     * the first five pairs lasts 0.51 time units, the sixth lasts 0.45, and the cycle repeats
     * every 3 units. Example: iGlobalTime 4.0 gives interval 8, chastnoe 1.333, cel 1 and period
     * 0.333, which selects the second pair. A negative time leaves period negative, so it always
     * falls in the first band.
     */
    public static final String MULTIPLY_BLEND_FRAGMENT_SHADER =
            " varying highp vec2 textureCoordinate;\n" +
                    " varying highp vec2 textureCoordinate2;\n" +
                    " varying highp vec2 textureCoordinate3;\n" +
                    " varying highp vec2 textureCoordinate4;\n" +
                    " varying highp vec2 textureCoordinate5;\n" +
                    " varying highp vec2 textureCoordinate6;\n" +
                    " varying highp vec2 textureCoordinate7;\n" +
                    " varying highp vec2 textureCoordinate8;\n" +
                    " varying highp vec2 textureCoordinate9;\n" +
                    " varying highp vec2 textureCoordinate10;\n" +
                    " varying highp vec2 textureCoordinate11;\n" +
                    " varying highp vec2 textureCoordinate12;\n" +
                    " varying highp vec2 textureCoordinate13;\n" +
                    " varying highp vec2 textureCoordinate14;\n" +
                    " varying highp vec2 textureCoordinate15;\n" +
                    "\n" +
                    " uniform sampler2D inputImageTexture;\n" +
                    " uniform sampler2D inputImageTexture2;\n" +
                    " uniform sampler2D inputImageTexture3;\n" +
                    " uniform sampler2D inputImageTexture4;\n" +
                    " uniform sampler2D inputImageTexture5;\n" +
                    " uniform sampler2D inputImageTexture6;\n" +
                    " uniform sampler2D inputImageTexture7;\n" +
                    " uniform sampler2D inputImageTexture8;\n" +
                    " uniform sampler2D inputImageTexture9;\n" +
                    " uniform sampler2D inputImageTexture10;\n" +
                    " uniform sampler2D inputImageTexture11;\n" +
                    " uniform sampler2D inputImageTexture12;\n" +
                    " uniform sampler2D inputImageTexture13;\n" +
                    " uniform sampler2D inputImageTexture14;\n" +
                    " uniform sampler2D inputImageTexture15;\n" +
                    "\n" +
                    " precision highp float;\n" +
                    " uniform float iGlobalTime;\n" +
                    " float period;\n" +
                    " float interval;\n" +
                    " float chastnoe;\n" +
                    " float cel;\n" +
                    " \n" +
                    " lowp vec4 overlayblend(lowp vec4 c1, lowp vec4 c2)\n" +
                    " {\n" +
                    "     mediump float ra;\n" +
                    "     if (2.0 * c1.r < c1.a) {\n" +
                    "         ra = 2.0 * c2.r * c1.r + c2.r * (1.0 - c1.a) + c1.r * (1.0 - c2.a);\n" +
                    "     } else {\n" +
                    "         ra = c2.a * c1.a - 2.0 * (c1.a - c1.r) * (c2.a - c2.r) + c2.r * (1.0 - c1.a) + c1.r * (1.0 - c2.a);\n" +
                    "     }\n" +
                    "     \n" +
                    "     mediump float ga;\n" +
                    "     if (2.0 * c1.g < c1.a) {\n" +
                    "         ga = 2.0 * c2.g * c1.g + c2.g * (1.0 - c1.a) + c1.g * (1.0 - c2.a);\n" +
                    "     } else {\n" +
                    "         ga = c2.a * c1.a - 2.0 * (c1.a - c1.g) * (c2.a - c2.g) + c2.g * (1.0 - c1.a) + c1.g * (1.0 - c2.a);\n" +
                    "     }\n" +
                    "     \n" +
                    "     mediump float ba;\n" +
                    "     if (2.0 * c1.b < c1.a) {\n" +
                    "         ba = 2.0 * c2.b * c1.b + c2.b * (1.0 - c1.a) + c1.b * (1.0 - c2.a);\n" +
                    "     } else {\n" +
                    "         ba = c2.a * c1.a - 2.0 * (c1.a - c1.b) * (c2.a - c2.b) + c2.b * (1.0 - c1.a) + c1.b * (1.0 - c2.a);\n" +
                    "     }\n" +
                    "     \n" +
                    "\t\tlowp vec4 outputColor = vec4(ra, ga, ba, 1.0);\n" +
                    "     return outputColor;\n" +
                    " }\n" +
                    " lowp vec4 blend(lowp vec4 c1, lowp vec4 c2)\n" +
                    " {\n" +
                    "     return overlayblend(c1, c2);\n" +
                    " }\n" +
                    "\n" +
                    " void main()\n" +
                    " {\n" +
                    "     lowp vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "     lowp vec4 overlayer = texture2D(inputImageTexture2, textureCoordinate2);\n" +
                    "     lowp vec4 blendlayer = texture2D(inputImageTexture3, textureCoordinate3);\n" +
                    "     lowp vec4 a_scale_1 = texture2D(inputImageTexture4, textureCoordinate4);\n" +
                    "     lowp vec4 a_scale_2 = texture2D(inputImageTexture5, textureCoordinate5);\n" +
                    "     lowp vec4 a_scale_3 = texture2D(inputImageTexture6, textureCoordinate6);\n" +
                    "     lowp vec4 a_scale_4 = texture2D(inputImageTexture7, textureCoordinate7);\n" +
                    "     lowp vec4 a_scale_5 = texture2D(inputImageTexture8, textureCoordinate8);\n" +
                    "     lowp vec4 a_scale_6 = texture2D(inputImageTexture9, textureCoordinate9);\n" +
                    "     lowp vec4 b_scale_1 = texture2D(inputImageTexture10, textureCoordinate10);\n" +
                    "     lowp vec4 b_scale_2 = texture2D(inputImageTexture11, textureCoordinate11);\n" +
                    "     lowp vec4 b_scale_3 = texture2D(inputImageTexture12, textureCoordinate12);\n" +
                    "     lowp vec4 b_scale_4 = texture2D(inputImageTexture13, textureCoordinate13);\n" +
                    "     lowp vec4 b_scale_5 = texture2D(inputImageTexture14, textureCoordinate14);\n" +
                    "     lowp vec4 b_scale_6 = texture2D(inputImageTexture15, textureCoordinate15);\n" +
                    "     lowp vec4 c1 = blendlayer;\n" +
                    "     lowp vec4 c2 = overlayer * base + overlayer * (1.0 - base.a) + base * (1.0 - overlayer.a);\n" +
                    "     lowp vec4 outputColor;\n" +
                    "     outputColor.r = c1.r + c2.r * c2.a * (1.0 - c1.a);\n" +
                    "     outputColor.g = c1.g + c2.g * c2.a * (1.0 - c1.a);\n" +
                    "     outputColor.b = c1.b + c2.b * c2.a * (1.0 - c1.a);\n" +
                    "     outputColor.a = c1.a + c2.a * (1.0 - c1.a);\n" +
                    "     interval = iGlobalTime / 0.5;\n" +
                    "     chastnoe = interval / 6.0;\n" +
                    "     cel = sign(chastnoe) * floor(abs(chastnoe));\n" +
                    "     period = chastnoe - cel;\n" +
                    "     if (period < 0.17) { \n" +
                    "       gl_FragColor = blend(b_scale_1, blend(a_scale_1, outputColor));\n" +
                    "     } else if (period < 0.34) { \n" +
                    "       gl_FragColor = blend(b_scale_2, blend(a_scale_2, outputColor));\n" +
                    "     } else if (period < 0.51) { \n" +
                    "       gl_FragColor = blend(b_scale_3, blend(a_scale_3, outputColor));\n" +
                    "     } else if (period < 0.68) { \n" +
                    "       gl_FragColor = blend(b_scale_4, blend(a_scale_4, outputColor));\n" +
                    "     } else if (period < 0.85) { \n" +
                    "       gl_FragColor = blend(b_scale_5, blend(a_scale_5, outputColor));\n" +
                    "     } else { \n" +
                    "       gl_FragColor = blend(b_scale_6, blend(a_scale_6, outputColor));\n" +
                    "     }\n" +
                    " }";

    /**
     * Takes no arguments, so every instance is built from the same shader source. Per-frame
     * variation can only come from the iGlobalTime uniform and from the textures bound to the
     * fifteen samplers.
     */
    public GPUImageNightCamera1Filter() {
        // Hands the shader text to the parent constructor. This class does nothing beyond that, so
        // any uniform or texture setup has to come from the parent class or from callers.
        super(MULTIPLY_BLEND_FRAGMENT_SHADER);
    }
}
