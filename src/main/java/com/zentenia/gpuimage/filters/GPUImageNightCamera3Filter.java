package com.zentenia.gpuimage.filters;

/**
 * Animated filter: multiplies the second layer into the base, lays the third layer over that
 * result, then overlays one of seven scale layers chosen by iGlobalTime.
 */
public class GPUImageNightCamera3Filter extends GPUImageMultiple9InputFilter {

    /**
     * Sampler order sets each input's role: 1 is the base, 2 is the multiplied layer, 3 is the
     * layer composited on top, and 4 to 10 are the seven cycled scale layers. Reordering the
     * inputs changes the look but raises no error. One full cycle spans 7 × 0.5 = 3.5 units of
     * iGlobalTime, and period is the fractional part of iGlobalTime / 3.5. For example,
     * iGlobalTime = 2.0 gives interval 4.0 and period 0.571, which falls in [0.56, 0.7) and
     * selects e_scale_5. The thresholds step by 0.14 rather than 1/7, so the first six layers each
     * show for 0.49 units and the seventh for 0.56. Because cel rounds toward zero, a negative
     * iGlobalTime gives a negative period, which always selects e_scale_1. The overlay writes
     * alpha 1.0, so the output is always opaque. For each channel, the scale layer's value against
     * its own alpha picks the overlay branch.
     */
    public final static String MULTIPLY_BLEND_FRAGMENT_SHADER = "" +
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

            "     lowp vec4 e_scale_1 = texture2D(inputImageTexture4, textureCoordinate4);\n" +
            "     lowp vec4 e_scale_2 = texture2D(inputImageTexture5, textureCoordinate5);\n" +
            "     lowp vec4 e_scale_3 = texture2D(inputImageTexture6, textureCoordinate6);\n" +
            "     lowp vec4 e_scale_4 = texture2D(inputImageTexture7, textureCoordinate7);\n" +
            "     lowp vec4 e_scale_5 = texture2D(inputImageTexture8, textureCoordinate8);\n" +
            "     lowp vec4 e_scale_6 = texture2D(inputImageTexture9, textureCoordinate9);\n" +
            "     lowp vec4 e_scale_7 = texture2D(inputImageTexture10, textureCoordinate10);\n" +


            "     lowp vec4 c1 = blendlayer;\n" +
            "     lowp vec4 c2 = overlayer * base + overlayer * (1.0 - base.a) + base * (1.0 - overlayer.a);\n" +
            "     lowp vec4 outputColor;\n" +
            "     outputColor.r = c1.r + c2.r * c2.a * (1.0 - c1.a);\n" +
            "     outputColor.g = c1.g + c2.g * c2.a * (1.0 - c1.a);\n" +
            "     outputColor.b = c1.b + c2.b * c2.a * (1.0 - c1.a);\n" +
            "     outputColor.a = c1.a + c2.a * (1.0 - c1.a);\n" +



            // pick one of the seven scale layers in a cycle driven by iGlobalTime
            "     interval = iGlobalTime / 0.5;\n" +
            "     chastnoe = interval / 7.0;\n" +
            "     cel = sign(chastnoe) * floor(abs(chastnoe));\n" +
            "     period = chastnoe - cel;\n" +
            "     if (period < 0.14) { \n" +
            "       gl_FragColor = blend(e_scale_1, outputColor);\n" +
            "     } else if (period < 0.28) { \n" +
            "       gl_FragColor = blend(e_scale_2, outputColor);\n" +
            "     } else if (period < 0.42) { \n" +
            "       gl_FragColor = blend(e_scale_3, outputColor);\n" +
            "     } else if (period < 0.56) { \n" +
            "       gl_FragColor = blend(e_scale_4, outputColor);\n" +
            "     } else if (period < 0.7) { \n" +
            "       gl_FragColor = blend(e_scale_5, outputColor);\n" +
            "     } else if (period < 0.84) { \n" +
            "       gl_FragColor = blend(e_scale_6, outputColor);\n" +
            "     } else { \n" +
            "       gl_FragColor = blend(e_scale_7, outputColor);\n" +
            "     }\n" +

            " }";



    /**
     * The shader is fixed and this class sets no uniforms. GPUImageFilter sets iGlobalTime on
     * every draw to the seconds since the filter was created, so the seven scale layers cycle; at
     * 0, period is 0 and e_scale_1 is shown.
     */
    public GPUImageNightCamera3Filter() {
        super(MULTIPLY_BLEND_FRAGMENT_SHADER);
    }
}
