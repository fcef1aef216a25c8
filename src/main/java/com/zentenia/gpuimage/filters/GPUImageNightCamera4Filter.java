package com.zentenia.gpuimage.filters;

/**
 * Animated filter: multiplies the second layer into the base, then overlays one of ten scale
 * layers on the result, switching every half unit of iGlobalTime.
 */
public class GPUImageNightCamera4Filter extends GPUImageMultiple11InputFilter {

    /**
     * Sampler order sets each input's role: 1 is the base, 2 is the multiplied layer, and 3 to 12
     * are the ten cycled scale layers in display order. Unlike the seven-layer filter, this one
     * has no extra composited layer, so the multiplied result goes straight into the overlay. One
     * full cycle spans 10 × 0.5 = 5 units of iGlobalTime, and period is the fractional part of
     * iGlobalTime / 5. The thresholds step by exactly 0.1, so every layer shows for 0.5 units. For
     * example, iGlobalTime = 7.3 gives interval 14.6, chastnoe 1.46, cel 1 and period 0.46, which
     * selects g_scale_5. Because cel rounds toward zero, a negative iGlobalTime gives a negative
     * period, which always selects g_scale_1. The overlay forces alpha to 1.0. For each channel,
     * the scale layer's value against its own alpha picks the branch, not the camera image.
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
            " varying highp vec2 textureCoordinate11;\n" +
            " varying highp vec2 textureCoordinate12;\n" +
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

            "     lowp vec4 g_scale_1 = texture2D(inputImageTexture3, textureCoordinate3);\n" +
            "     lowp vec4 g_scale_2 = texture2D(inputImageTexture4, textureCoordinate4);\n" +
            "     lowp vec4 g_scale_3 = texture2D(inputImageTexture5, textureCoordinate5);\n" +
            "     lowp vec4 g_scale_4 = texture2D(inputImageTexture6, textureCoordinate6);\n" +
            "     lowp vec4 g_scale_5 = texture2D(inputImageTexture7, textureCoordinate7);\n" +
            "     lowp vec4 g_scale_6 = texture2D(inputImageTexture8, textureCoordinate8);\n" +
            "     lowp vec4 g_scale_7 = texture2D(inputImageTexture9, textureCoordinate9);\n" +
            "     lowp vec4 g_scale_8 = texture2D(inputImageTexture10, textureCoordinate10);\n" +
            "     lowp vec4 g_scale_9 = texture2D(inputImageTexture11, textureCoordinate11);\n" +
            "     lowp vec4 g_scale_10 = texture2D(inputImageTexture12, textureCoordinate12);\n" +


            "     lowp vec4 outputColor = overlayer * base + overlayer * (1.0 - base.a) + base * (1.0 - overlayer.a);\n" +




            // pick one of the ten scale layers in a cycle driven by iGlobalTime
            "     interval = iGlobalTime / 0.5;\n" +

            "     chastnoe = interval / 10.0;\n" +
            "     cel = sign(chastnoe) * floor(abs(chastnoe));\n" +
            "     period = chastnoe - cel;\n" +
            "     if (period < 0.1) { \n" +
            "       gl_FragColor = blend(g_scale_1, outputColor);\n" +
            "     } else if (period < 0.2) { \n" +
            "       gl_FragColor = blend(g_scale_2, outputColor);\n" +
            "     } else if (period < 0.3) { \n" +
            "       gl_FragColor = blend(g_scale_3, outputColor);\n" +
            "     } else if (period < 0.4) { \n" +
            "       gl_FragColor = blend(g_scale_4, outputColor);\n" +
            "     } else if (period < 0.5) { \n" +
            "       gl_FragColor = blend(g_scale_5, outputColor);\n" +
            "     } else if (period < 0.6) { \n" +
            "       gl_FragColor = blend(g_scale_6, outputColor);\n" +
            "     } else if (period < 0.7) { \n" +
            "       gl_FragColor = blend(g_scale_7, outputColor);\n" +
            "     } else if (period < 0.8) { \n" +
            "       gl_FragColor = blend(g_scale_8, outputColor);\n" +
            "     } else if (period < 0.9) { \n" +
            "       gl_FragColor = blend(g_scale_9, outputColor);\n" +
            "     } else { \n" +
            "       gl_FragColor = blend(g_scale_10, outputColor);\n" +
            "     }\n" +

            " }";



    /**
     * The shader is fixed and this class sets no uniforms. GPUImageFilter sets iGlobalTime on
     * every draw to the seconds since the filter was created, so the ten scale layers cycle; at
     * 0, period is 0 and g_scale_1 is shown.
     */
    public GPUImageNightCamera4Filter() {
        super(MULTIPLY_BLEND_FRAGMENT_SHADER);
    }
}
