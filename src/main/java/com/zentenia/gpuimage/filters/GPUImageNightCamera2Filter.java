/*
 * Defines a GPU image filter whose only behaviour is a fixed GLSL fragment shader reading fifteen
 * input textures. For each pixel the shader multiplies the first texture by the second and
 * overlay-blends the third texture against that product. It then overlay-blends three more layers
 * on top. Each of these layers is one frame picked from a group of five, four or three textures,
 * and the pick depends on the float uniform iGlobalTime. The Java side holds no state apart from
 * the shader string, which the constructor passes to GPUImageMultiple14InputFilter.
 */
package com.zentenia.gpuimage.filters;

/**
 * Declares no fields or overrides, so sampler binding, the textureCoordinate varyings and the
 * value of iGlobalTime all come from GPUImageMultiple14InputFilter and its callers. The shader
 * reads its samplers in this order: base, multiply layer, blend layer, five c_scale frames, four
 * d_scale frames, then three sight2anim frames. All fifteen are sampled on every pixel, even the
 * frames that are not chosen.
 */
public class GPUImageNightCamera2Filter extends GPUImageMultiple14InputFilter{

	/**
	 * Takes no arguments, and every instance gets the same shader source. Instances can therefore
	 * differ only in the textures and time value supplied to them.
	 */
	public GPUImageNightCamera2Filter() {
		// Using the constant declared further down is legal here. Static fields are set when the
		// class initializes, before any instance exists, and this concatenation of literals is a
		// compile-time constant anyway.
		super(MULTIPLY_BLEND_FRAGMENT_SHADER);
	}
	
	/**
	 * Each group divides iGlobalTime by 0.5 and then by its frame count, and keeps the fractional
	 * part, since sign times floor of abs truncates toward zero. Each frame therefore lasts 0.5
	 * time units. Worked at iGlobalTime 3.0: chastnoe1 = 1.2, so period1 = 0.2, which is not below
	 * 0.2, giving c_scale_2. chastnoe2 = 1.5, so period2 = 0.5, giving d_scale_3. chastnoe3 = 2.0,
	 * so period3 = 0, giving sight2anim_1. A negative time gives a negative period, which selects
	 * each group's first frame. blend always calls overlayblend, which switches branch per channel
	 * on whether 2·c1 < c1.a and returns alpha 1.0.
	 */
	public static final String MULTIPLY_BLEND_FRAGMENT_SHADER = " varying highp vec2 textureCoordinate;\n" +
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
            " uniform float iGlobalTime;\n"+
            " float period1;\n"+
            " float interval1;\n"+
            " float chastnoe1;\n"+
            " float cel1;\n"+
            " float period2;\n"+
            " float interval2;\n"+
            " float chastnoe2;\n"+
            " float cel2;\n"+
            " float period3;\n"+
            " float interval3;\n"+
            " float chastnoe3;\n"+
            " float cel3;\n"+
            " \n"+
            " lowp vec4 multiply(lowp vec4 c1, lowp vec4 c2)\n" +
            " {\n" +
            "\t\tlowp vec4 outputColor = c2 * c1 + c2 * (1.0 - c1.a) + c1 * (1.0 - c2.a);\n" +
            "     return outputColor;\n" +
            " }\n" +
            " lowp vec4 normalblend(lowp vec4 c1, lowp vec4 c2)\n" +
            " {\n" +
            "\t\tlowp vec4 outputColor;\n" +
            "     outputColor.r = c1.r + c2.r * c2.a * (1.0 - c1.a);\n" +
            "     outputColor.g = c2.g + c2.g * c2.a * (1.0 - c1.a);\n" +
            "     outputColor.b = c1.b + c2.b * c2.a * (1.0 - c1.a);\n" +
            "     outputColor.a = c1.a + c2.a * (1.0 - c1.a);\n" +
            "     return outputColor;\n" +
            " }\n" +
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
            "     lowp vec4 blendlayer = texture2D(inputImageTexture3, textureCoordinate3);\n"+
            "     lowp vec4 c_scale_1 = texture2D(inputImageTexture4, textureCoordinate4);\n"+
            "     lowp vec4 c_scale_2 = texture2D(inputImageTexture5, textureCoordinate5);\n"+
            "     lowp vec4 c_scale_3 = texture2D(inputImageTexture6, textureCoordinate6);\n"+
            "     lowp vec4 c_scale_4 = texture2D(inputImageTexture7, textureCoordinate7);\n"+
            "     lowp vec4 c_scale_5 = texture2D(inputImageTexture8, textureCoordinate8);\n"+
            "     lowp vec4 d_scale_1 = texture2D(inputImageTexture9, textureCoordinate9);\n"+
            "     lowp vec4 d_scale_2 = texture2D(inputImageTexture10, textureCoordinate10);\n"+
            "     lowp vec4 d_scale_3 = texture2D(inputImageTexture11, textureCoordinate11);\n"+
            "     lowp vec4 d_scale_4 = texture2D(inputImageTexture12, textureCoordinate12);\n"+
            "     lowp vec4 sight2anim_1 = texture2D(inputImageTexture13, textureCoordinate13);\n"+
            "     lowp vec4 sight2anim_2 = texture2D(inputImageTexture14, textureCoordinate14);\n"+
            "     lowp vec4 sight2anim_3 = texture2D(inputImageTexture15, textureCoordinate15);\n"+
            "     lowp vec4 c1 = blendlayer;\n" +
            "     lowp vec4 c2 = multiply(base, overlayer);\n" +
            "     lowp vec4 outputColor = blend(c1, c2);\n" +
            "     interval1 = iGlobalTime / 0.5;\n"+
            "     chastnoe1 = interval1 / 5.0;\n"+
            "     cel1 = sign(chastnoe1) * floor(abs(chastnoe1));\n"+
            "     period1 = chastnoe1 - cel1;\n"+
            "     lowp vec4 c_scale;\n"+
            "     if (period1 < 0.2) { \n"+
            "       c_scale = c_scale_1;\n"+
            "     } else if (period1 < 0.4) { \n"+
            "       c_scale = c_scale_2;\n"+
            "     } else if (period1 < 0.6) { \n"+
            "       c_scale = c_scale_3;\n"+
            "     } else if (period1 < 0.8) { \n"+
            "       c_scale = c_scale_4;\n"+
            "     } else { \n"+
            "       c_scale = c_scale_5;\n"+
            "     }\n"+
            "     interval2 = iGlobalTime / 0.5;\n"+
            "     chastnoe2 = interval2 / 4.0;\n"+
            "     cel2 = sign(chastnoe2) * floor(abs(chastnoe2));\n"+
            "     period2 = chastnoe2 - cel2;\n"+
            "     lowp vec4 d_scale;\n"+
            "     if (period2 < 0.25) { \n"+
            "       d_scale = d_scale_1;\n"+
            "     } else if (period2 < 0.5) { \n"+
            "       d_scale = d_scale_2;\n"+
            "     } else if (period2 < 0.75) { \n"+
            "       d_scale = d_scale_3;\n"+
            "     } else { \n"+
            "       d_scale = d_scale_4;\n"+
            "     }\n"+
            "     interval3 = iGlobalTime / 0.5;\n"+
            "     chastnoe3 = interval3 / 3.0;\n"+
            "     cel3 = sign(chastnoe3) * floor(abs(chastnoe3));\n"+
            "     period3 = chastnoe3 - cel3;\n"+
            "     lowp vec4 sight2anim;\n"+
            "     if (period3 < 0.33) { \n"+
            "       sight2anim = sight2anim_1;\n"+
            "     } else if (period3 < 0.66) { \n"+
            "       sight2anim = sight2anim_2;\n"+
            "     } else { \n"+
            "       sight2anim = sight2anim_3;\n"+
            "     }\n"+
            "     gl_FragColor = blend(sight2anim, blend(d_scale, blend(c_scale, outputColor)));\n" +
            " }";
}
