/*
 * Holds the source text of several runtime shaders that paint a glass-style interface: a dusk
 * gradient backdrop, glass panels, stand-alone glass rims, glowing icons, ribbon lines, a flowing
 * trace wave and concentric rings. Shared helper functions live in three private fragments. Each
 * public shader splices those fragments in ahead of its own main through string templates, so an
 * edit to one helper changes every shader that includes it. Every main scales pixel coordinates
 * down by uDensity, floored at 1, so sizes and distances in the shader math are in those scaled
 * units. The shaders hand back colour already multiplied by their alpha.
 */
package com.prirator.mirage.ui.glass

/**
 * The fragment vals must stay declared above the public shaders that interpolate them, because the
 * object's property initializers run top to bottom. The templates are evaluated once, when the
 * object first initializes, so every public val is a fixed string from then on. A fragment
 * declares no uniforms of its own, so each shader that pulls one in must declare every uniform
 * that the fragment's functions are handed.
 */
internal object MirageShaders {
    /**
     * Pure helper functions with no uniforms. hash12 folds a 2D point into a repeatable value in
     * [0,1). sdRoundedBoxGrad returns the signed distance to a rounded box and, through grad, its
     * outward direction. Example: p=(0,0), b=(50,20), r=10 gives q=(-40,-10), so d=-10+0-10=-20,
     * and grad falls back to (0,1) because q.y > q.x. The channel curve is x*x*(0.76+0.2x), so 0.5
     * maps to 0.215 and 1 maps to 0.96. mirageThinFilm wraps its phase into five smoothstepped
     * colour spans, so a phase of 1.3 gives s=1.5, halfway between c1 and c2.
     */
    private val COMMON_MATH = """
float hash12(float2 p) {
    float3 p3 = fract(float3(p.xyx) * 0.1031);
    p3 += dot(p3, p3.yzx + 33.33);
    return fract((p3.x + p3.y) * p3.z);
}

float sdRoundedBoxGrad(float2 p, float2 b, float r, out float2 grad) {
    float2 s = float2(p.x < 0.0 ? -1.0 : 1.0, p.y < 0.0 ? -1.0 : 1.0);
    float2 q = abs(p) - b + r;
    float2 qPos = max(q, float2(0.0));
    float lenPos = length(qPos);
    float d = min(max(q.x, q.y), 0.0) + lenPos - r;
    if (lenPos > 1e-4) {
        grad = s * (qPos / lenPos);
    } else {
        grad = (q.x > q.y) ? float2(s.x, 0.0) : float2(0.0, s.y);
    }
    return d;
}

float srgbChannelToLinear(float c) {
    float x = clamp(c, 0.0, 1.0);
    return x * x * (0.76 + 0.20 * x);
}

float srgbRelativeLuminance(float3 c) {
    return 0.2126 * srgbChannelToLinear(c.r)
         + 0.7152 * srgbChannelToLinear(c.g)
         + 0.0722 * srgbChannelToLinear(c.b);
}

float3 mirageThinFilm(float phase) {
    float t = fract(phase);
    float3 c0 = float3(0.38, 0.91, 0.89);
    float3 c1 = float3(0.60, 0.45, 0.96);
    float3 c2 = float3(0.95, 0.54, 0.84);
    float3 c3 = float3(1.00, 0.90, 0.80);
    float3 c4 = float3(0.96, 0.56, 0.30);

    float s = t * 5.0;
    if (s < 1.0) return mix(c0, c1, smoothstep(0.0, 1.0, s));
    if (s < 2.0) return mix(c1, c2, smoothstep(0.0, 1.0, s - 1.0));
    if (s < 3.0) return mix(c2, c3, smoothstep(0.0, 1.0, s - 2.0));
    if (s < 4.0) return mix(c3, c4, smoothstep(0.0, 1.0, s - 3.0));
    return mix(c4, c0, smoothstep(0.0, 1.0, s - 4.0));
}
"""

    /**
     * Builds the backdrop colour for a normalized point, so callers must pass uv in roughly 0..1.
     * Scrolling shifts y by 0.00014 per unit, so a scrollOffset of 1000 moves the field by 0.14.
     * The four-stop vertical gradient and the vignette use y clamped to 0..1, while the four
     * Gaussian glows use the unclamped p. As a result, points outside the unit square keep the
     * edge gradient colour but still pick up glow falloff. Glow centres drift with time*0.14 and
     * shift opposite to tilt by different factors, which gives a parallax effect. The final
     * vignette darkens the top edge to 0.76 and the bottom edge to 0.82.
     */
    private val DUSK_FIELD = """
float3 duskField(float2 uv, float time, float2 tilt, float scrollOffset) {
    float2 p = uv;
    p.y += scrollOffset * 0.00014;

    float3 topNight = float3(0.098, 0.052, 0.195);
    float3 upperViolet = float3(0.158, 0.082, 0.275);
    float3 midDusk = float3(0.225, 0.118, 0.280);
    float3 lowerViolet = float3(0.155, 0.082, 0.210);

    float y = clamp(p.y, 0.0, 1.0);
    float3 col = mix(topNight, upperViolet, smoothstep(0.0, 0.34, y));
    col = mix(col, midDusk, smoothstep(0.28, 0.62, y));
    col = mix(col, lowerViolet, smoothstep(0.68, 1.0, y));

    float t = time * 0.14;
    float2 tiltShift = tilt * float2(-0.085, -0.055);

    float hazeA = 0.5 + 0.5 * sin(p.x * 2.9 + t * 1.05 + sin(p.y * 2.4 - t * 0.6));
    float hazeB = 0.5 + 0.5 * cos(p.y * 3.3 - t * 0.78 + cos(p.x * 2.1 + t * 0.52));

    float2 orangeCenter = float2(0.84 + 0.09 * sin(t * 0.8), 0.62 + 0.07 * cos(t * 0.62)) + tiltShift;
    float2 dOrange = (p - orangeCenter) * float2(0.95, 1.25);
    float orangeGlow = exp(-dot(dOrange, dOrange) * 3.0) * (0.72 + 0.28 * hazeA);
    col = mix(col, float3(0.76, 0.34, 0.16), orangeGlow * 0.54);

    float2 emberCenter = float2(0.46 + 0.11 * cos(t * 0.55), 0.86 + 0.04 * sin(t * 0.7)) + tiltShift * 0.8;
    float2 dEmber = (p - emberCenter) * float2(0.82, 2.0);
    float emberGlow = exp(-dot(dEmber, dEmber) * 3.6) * (0.70 + 0.30 * hazeB);
    col = mix(col, float3(0.62, 0.25, 0.16), emberGlow * 0.36);

    float2 roseCenter = float2(0.16 + 0.07 * cos(t * 0.68), 0.52 + 0.06 * sin(t * 0.58)) + tiltShift * 0.65;
    float2 dRose = (p - roseCenter) * float2(1.15, 1.45);
    float roseGlow = exp(-dot(dRose, dRose) * 3.6) * (0.72 + 0.28 * hazeB);
    col = mix(col, float3(0.42, 0.17, 0.34), roseGlow * 0.36);

    float2 mistCenter = float2(0.25 + 0.08 * sin(t * 0.5), 0.20 + 0.05 * cos(t * 0.55)) - tiltShift * 0.5;
    float2 dMist = (p - mistCenter) * float2(1.1, 1.5);
    float mistGlow = exp(-dot(dMist, dMist) * 4.4) * (0.65 + 0.35 * hazeA);
    col += float3(0.04, 0.07, 0.14) * mistGlow;

    float topVig = smoothstep(0.0, 0.18, y);
    float botVig = smoothstep(1.0, 0.88, y);
    col *= mix(0.76, 1.0, topVig) * mix(0.82, 1.0, botVig);

    return col;
}
"""

    /**
     * Computes an expanding touch ripple from rippleData, where xy is the origin, z the age and w
     * the intensity. An intensity of 0.001 or less zeroes every output and returns early. The ring
     * front moves at 195 units per unit of age. Example: at age 0.5 the front sits at 97.5, and a
     * point at dist 97.5 has band 0, so envelope = exp(-0.975)*exp(-0.234) ≈ 0.30. A central bulge
     * decays faster, at rate 3.2 against 1.95. Displacements shrink to 0.24 of full strength at
     * the shape edge and reach full strength 16 units inward. waveCrest is clamped to 0..1, and
     * callers use it to gate extra highlights.
     */
    private val TOUCH_RIPPLE = """
void evalTouchRipple(
    float2 position,
    float inset,
    float4 rippleData,
    out float2 normalDelta,
    out float waveCrest,
    out float2 uvDisp,
    out float2 caDisp
) {
    float intensity = rippleData.w;
    if (intensity <= 0.001) {
        normalDelta = float2(0.0);
        waveCrest = 0.0;
        uvDisp = float2(0.0);
        caDisp = float2(0.0);
        return;
    }

    float age = max(rippleData.z, 0.0);
    float2 delta = position - rippleData.xy;
    float dist = length(delta);
    float2 dir = delta / max(dist, 0.001);

    float speed = 195.0;
    float front = age * speed;
    float band = dist - front;
    float envelope = exp(-(band * band) / 1450.0) * exp(-age * 1.95) * exp(-dist * 0.0024);
    float phase = band * 0.16;
    float ringSlope = cos(phase) * envelope;

    float bulgeDecay = exp(-age * 3.2);
    float bulgeSlope = -(dist / 40.0) * exp(-(dist * dist) / 2400.0) * bulgeDecay;

    normalDelta = dir * (ringSlope * 0.85 + bulgeSlope * 0.60) * intensity;
    waveCrest = clamp(
        abs(sin(phase)) * envelope * intensity * 1.55
        + exp(-(dist * dist) / 1800.0) * bulgeDecay * intensity * 0.68,
        0.0,
        1.0
    );

    float edgeTaper = smoothstep(0.0, 16.0, inset);
    float rimPulse = mix(0.24, 1.0, edgeTaper);

    float waveDisp = sin(band * 0.16) * envelope * 14.0 * intensity * rimPulse;
    float bulgeEnv = exp(-(dist * dist) / 2800.0) * bulgeDecay;
    float bulgeDisp = -dist * 0.16 * bulgeEnv * intensity * rimPulse;

    uvDisp = dir * (waveDisp + bulgeDisp);
    caDisp = dir * (waveDisp * 0.30);
}
"""

    /**
     * Draws a complete glass panel. uStyleA carries bevel width, refraction, iridescence and
     * frost, and uStyleB carries specular, rim brightness, body opacity and a primary flag above
     * 0.5. uScreenFrame's xy is added to the panel position and its zw divides the result, giving
     * screen coordinates for the refracted dusk field. Pixels whose shape alpha is 0.001 or less
     * return transparent before any lighting work. In the non-primary branch, a flat face with
     * opacity above 0.35 has its estimated composite luminance capped: lum 0.109 gives excess 1
     * and target 0.088, which scales red and green by about 0.899. Near the bevel, or on a wave
     * crest, a rim layer is composited over the body.
     */
    val GLASS_SURFACE = """
uniform float2 uSize;
uniform float uDensity;
uniform float4 uScreenFrame;
uniform float uCornerRadius;
uniform float uTime;
uniform float2 uTilt;
uniform float uScrollOffset;
uniform float4 uRipple;
uniform float4 uStyleA;
uniform float4 uStyleB;

$COMMON_MATH
$DUSK_FIELD
$TOUCH_RIPPLE

half4 main(float2 fragCoord) {
    float2 position = fragCoord / max(uDensity, 1.0);
    float2 halfSize = max(uSize * 0.5, float2(1.0));
    float r = min(uCornerRadius, min(halfSize.x, halfSize.y));
    float2 p = position - halfSize;

    float2 grad = float2(0.0);
    float d = sdRoundedBoxGrad(p, halfSize, r, grad);
    float shapeAlpha = smoothstep(0.8, -0.8, d);
    if (shapeAlpha <= 0.001) {
        return half4(0.0);
    }

    float bevelWidth = max(uStyleA.x, 1.0);
    float refractionStrength = uStyleA.y;
    float iridescenceStrength = uStyleA.z;
    float faceFrost = uStyleA.w;

    float specularStrength = uStyleB.x;
    float rimBrightness = uStyleB.y;
    float bodyOpacity = uStyleB.z;
    float isPrimary = uStyleB.w;

    float inset = max(-d, 0.0);
    float bevelT = clamp(1.0 - inset / bevelWidth, 0.0, 1.0);
    float bevelT2 = bevelT * bevelT;
    float bevelSlope = bevelT2 * mix(1.0, bevelT, 0.22);

    float2 rippleNormal = float2(0.0);
    float waveCrest = 0.0;
    float2 rippleUVDisp = float2(0.0);
    float2 rippleCADisp = float2(0.0);
    evalTouchRipple(position, inset, uRipple, rippleNormal, waveCrest, rippleUVDisp, rippleCADisp);

    float2 faceCurve = (p / halfSize) * 0.075;
    float2 nXY = grad * bevelSlope * 0.88 + faceCurve + rippleNormal;
    float nZ = sqrt(max(0.05, 1.0 - clamp(dot(nXY, nXY), 0.0, 0.95)));
    float3 N = normalize(float3(nXY, nZ));

    float3 V = normalize(float3(-uTilt.x * 0.85, -uTilt.y * 0.78, 1.0));
    float NdotV = clamp(dot(N, V), 0.0, 1.0);
    float invNdotV = 1.0 - NdotV;
    float fresnel = invNdotV * invNdotV * mix(1.0, invNdotV, 0.35);

    float2 ripplePos = position + rippleUVDisp;
    float2 screenSize = max(uScreenFrame.zw, float2(1.0));
    float2 screenUV = (uScreenFrame.xy + ripplePos) / screenSize;
    float2 refractDir = N.xy * refractionStrength;
    float3 refractedDusk = duskField(screenUV + refractDir, uTime, uTilt, uScrollOffset);
    float dispSplit = (refractDir.x * 0.8 + rippleCADisp.x * 0.015) * (0.25 + bevelT * 0.75 + waveCrest);
    refractedDusk.r *= clamp(1.0 + dispSplit, 0.85, 1.15);
    refractedDusk.b *= clamp(1.0 - dispSplit, 0.85, 1.15);

    float2 uvLocal = ripplePos / max(uSize, float2(1.0));
    float liquidFlow = 0.16 * sin(uvLocal.x * 4.2 + uTime * 0.55 + uTilt.x * 3.8)
                     + 0.12 * cos(uvLocal.y * 3.6 - uTime * 0.45 + uTilt.y * 3.2);
    float scrollPhase = uScrollOffset * 0.0020 - screenUV.y * 0.82;
    float opd = invNdotV * 1.55
              + dot(uvLocal - 0.5, float2(0.72, 0.38) + uTilt * 0.94)
              + uTilt.x * 0.58 + uTilt.y * 0.36
              + scrollPhase
              + liquidFlow
              + waveCrest * 0.45;
    float3 irid = mirageThinFilm(opd);
    float3 iridRim = mirageThinFilm(opd + 0.25 + dot(grad, float2(0.38, -0.26) + uTilt * 0.78));
    float3 iridWave = irid;
    if (waveCrest > 0.001) {
        float caPhase = dot(rippleCADisp, float2(0.06, -0.04));
        iridWave = float3(
            mirageThinFilm(opd - caPhase).r,
            irid.g,
            mirageThinFilm(opd + caPhase).b
        );
    }

    float3 L1 = normalize(float3(-0.22 + uTilt.x * 1.48, -0.50 + uTilt.y * 1.18, 0.66));
    float3 L2 = normalize(float3(0.32 - uTilt.x * 1.18, 0.54 - uTilt.y * 0.96, 0.52));
    float3 H1 = normalize(L1 + V);
    float3 H2 = normalize(L2 + V);

    float nh1 = max(dot(N, H1), 0.0);
    float nh1_2 = nh1 * nh1;
    float nh1_4 = nh1_2 * nh1_2;
    float nh1_8 = nh1_4 * nh1_4;
    float nh1_16 = nh1_8 * nh1_8;
    float spec1 = nh1_16 * nh1_16 * nh1_2;
    float specBroad1 = nh1_4 * nh1_2 * nh1;

    float nh2 = max(dot(N, H2), 0.0);
    float nh2_2 = nh2 * nh2;
    float nh2_4 = nh2_2 * nh2_2;
    float spec2 = nh2_4 * nh2_4 * nh2_4 * nh2_4 * nh2_4;

    float innerHalo = smoothstep(bevelWidth * 1.25, 0.0, inset);
    float topBottomBias = 0.46 + 0.54 * abs(grad.y);

    float3 col;
    float outAlpha;

    if (isPrimary > 0.5) {
        float2 q = uvLocal - 0.5;
        float swirl = 0.28 * sin(q.x * 5.2 - q.y * 3.0 + uTime * 0.62 + uTilt.x * 2.2)
                    + 0.18 * cos(q.x * 3.4 + q.y * 4.4 - uTime * 0.48 + uTilt.y * 1.9);

        float3 aqua = float3(0.46, 0.90, 0.89);
        float3 lilac = float3(0.76, 0.69, 0.95);
        float3 pearl = float3(0.95, 0.87, 0.94);
        float3 pink = float3(0.95, 0.56, 0.86);
        float3 peach = float3(0.99, 0.76, 0.62);

        float horiz = clamp(uvLocal.x + swirl * 0.26 + uTilt.x * 0.18, 0.0, 1.0);
        float3 baseCol = mix(aqua, lilac, smoothstep(0.04, 0.40, horiz));
        baseCol = mix(baseCol, pink, smoothstep(0.50, 0.92, horiz));

        float2 cm = q * float2(1.55, 2.4);
        float centerMask = exp(-dot(cm, cm) * 2.0);
        baseCol = mix(baseCol, pearl, centerMask * 0.36);

        float silkWave = 0.5 + 0.5 * sin(uvLocal.x * 6.5 - uvLocal.y * 4.2 + uTime * 0.7 + uTilt.x * 2.4);
        baseCol = mix(baseCol, peach, smoothstep(0.48, 0.96, uvLocal.y + swirl * 0.18) * 0.30);
        baseCol = mix(baseCol, aqua * 1.04, (1.0 - smoothstep(0.0, 0.42, uvLocal.x)) * silkWave * 0.26);

        float2 pNacre = q * float2(4.2, 7.2) + float2(uTilt.x * 0.95, uTilt.y * 0.55);
        float warp1 = sin(pNacre.x * 1.6 + pNacre.y * 0.9 + uTime * 0.30);
        float warp2 = cos(pNacre.x * 0.8 - pNacre.y * 1.4 - uTime * 0.24);
        float nacreWaveA = sin(pNacre.y * 2.1 + pNacre.x * 0.85 + warp1 * 1.65 + uTilt.x * 1.4);
        float nacreWaveB = sin(pNacre.y * 3.4 - pNacre.x * 1.15 + warp2 * 1.35 - uTilt.y * 1.1);
        float nacre = 0.5 + 0.5 * (nacreWaveA * 0.65 + nacreWaveB * 0.35);
        float nacreSilk = smoothstep(0.22, 0.88, nacre);
        float3 iridNacre = mirageThinFilm(opd * 0.80 + nacre * 0.18 + 0.10);
        baseCol = mix(baseCol, iridNacre, nacreSilk * 0.11);
        baseCol += float3(1.0, 0.98, 1.0) * (nacreSilk - 0.45) * 0.045;

        col = mix(baseCol, iridRim * 1.05, fresnel * 0.35 + bevelSlope * 0.28);
        col += float3(1.0, 0.97, 0.98) * (spec1 * 0.38 + specBroad1 * 0.12 + nacreSilk * 0.03) * specularStrength;
        col += mix(float3(1.0, 0.95, 0.99), iridWave, 0.58) * waveCrest * 0.44;

        outAlpha = bodyOpacity * shapeAlpha;
    } else {
        float3 liftedDusk = refractedDusk * float3(0.62, 0.72, 1.08) + float3(0.11, 0.09, 0.18);
        float3 frostTint = float3(0.32, 0.24, 0.48);
        col = mix(liftedDusk, frostTint, faceFrost);

        float bandCoordA = uvLocal.x * 1.05 + uvLocal.y * 0.42
                         - uTilt.x * 0.86 - uTilt.y * 0.44
                         + uScrollOffset * 0.0020 - screenUV.y * 0.95
                         + 0.12 * sin(uTime * 0.42 + uvLocal.y * 2.2);
        float bandCoordB = uvLocal.x * 0.78 - uvLocal.y * 0.52
                         + uTilt.x * 0.70 - uTilt.y * 0.48
                         - uScrollOffset * 0.0016 + screenUV.y * 0.72
                         + 0.10 * cos(uTime * 0.36 + uvLocal.x * 1.9);

        float wideBandA = smoothstep(0.15, 0.92, 0.5 + 0.5 * sin(bandCoordA * 4.0));
        float wideBandB = smoothstep(0.20, 0.94, 0.5 + 0.5 * cos(bandCoordB * 3.5));

        float3 bandPink  = float3(0.52, 0.25, 0.56);
        float3 bandAqua  = float3(0.20, 0.38, 0.58);
        float3 bandPearl = float3(0.45, 0.33, 0.58);

        float hueMixA = 0.5 + 0.5 * sin(opd * 6.2831853);
        float hueMixB = 0.5 + 0.5 * cos(opd * 6.2831853 + 2.0);
        float3 holoA = mix(bandPink, bandAqua, hueMixA);
        float3 holoB = mix(bandPearl, bandPink, hueMixB);

        col = mix(col, holoA, wideBandA * clamp(0.42 * iridescenceStrength, 0.0, 0.62));
        col = mix(col, holoB, wideBandB * clamp(0.32 * iridescenceStrength, 0.0, 0.48));

        float sheenCenter = 0.5 + uTilt.x * 0.74 + uTilt.y * 0.26;
        float sheenDiag = (uvLocal.x - sheenCenter) * 0.85 + (uvLocal.y - 0.5 - uTilt.y * 0.38) * 0.50 - uScrollOffset * 0.00075;
        float sheenBand = exp(-(sheenDiag * sheenDiag) * 7.5);
        float3 sheenCol = mix(float3(0.50, 0.37, 0.66), irid * 0.62, 0.42);
        col = mix(col, sheenCol, sheenBand * clamp(0.38 * specularStrength, 0.0, 0.52));

        float topWash = exp(-uvLocal.y * 3.2) * (0.075 + 0.045 * uTilt.y);
        float botWash = exp(-(1.0 - uvLocal.y) * 3.4) * (0.070 - 0.040 * uTilt.y);
        col += mix(float3(0.76, 0.72, 0.96), irid, 0.55) * max(topWash, 0.0);
        col += mix(float3(0.84, 0.52, 0.78), iridRim, 0.55) * max(botWash, 0.0);

        float tightBevel = bevelT2 * mix(bevelT, bevelT2, 0.30);
        float rimEnergy = (tightBevel * 0.72 + fresnel * 0.34 * bevelT) * innerHalo;
        col += iridRim * rimEnergy * iridescenceStrength * (0.44 + 0.28 * topBottomBias);

        col += mix(float3(1.0, 0.96, 0.99), iridRim, 0.36) * (spec1 * 0.52 * bevelT + specBroad1 * 0.14 * tightBevel) * specularStrength;
        col += mix(float3(1.0, 0.74, 0.64), irid, 0.45) * (spec2 * 0.26 * tightBevel) * specularStrength;

        outAlpha = clamp(bodyOpacity + tightBevel * 0.14 + waveCrest * 0.14, 0.0, 0.95) * shapeAlpha;

        float flatFace = clamp(1.0 - tightBevel, 0.0, 1.0);
        if (flatFace > 0.001 && bodyOpacity > 0.35) {
            float3 bgApprox = refractedDusk;
            float3 est = mix(bgApprox, clamp(col, 0.0, 1.0), outAlpha);
            float lum = srgbRelativeLuminance(est);
            if (lum > 0.084) {
                float excess = (lum - 0.084) / 0.025;
                float targetLum = 0.084 + 0.008 * (excess / (1.0 + excess));
                float scale = sqrt(targetLum / max(lum, 1e-4));
                float3 targetEst = float3(est.r * scale, est.g * scale, est.b * mix(scale, 1.0, 0.25));
                float3 adjustedCol = max((targetEst - bgApprox * (1.0 - outAlpha)) / max(outAlpha, 0.05), float3(0.0));
                col = mix(col, adjustedCol, flatFace);
            }
        }

        if (waveCrest > 0.001) {
            col += mix(float3(1.0, 0.95, 0.99), iridWave, 0.68) * waveCrest * 0.36;
        }
    }

    col = clamp(col, 0.0, 1.32);
    col = col / (1.0 + max(col - 0.95, 0.0) * 0.44);
    float3 surfPremul = col * outAlpha;

    if (bodyOpacity >= 0.35 && (inset <= bevelWidth * 1.4 || waveCrest > 0.002)) {
        float crispRim = smoothstep(2.0, 0.3, inset) * smoothstep(0.0, 0.45, inset);
        float rimHalo = smoothstep(bevelWidth * 1.15, 0.0, inset);
        float rimBias = 0.48 + 0.52 * abs(grad.y);
        float lipDx = (uvLocal.x - (0.5 + uTilt.x * 0.68)) * 2.8;
        float lipTravel = exp(-(lipDx * lipDx)) * (0.45 + 0.55 * abs(grad.y));
        float3 gradDir = normalize(float3(grad, 0.35));
        float lipLight = 0.46 + 0.56 * max(dot(gradDir, L1), 0.0)
                       + 0.38 * max(dot(gradDir, L2), 0.0)
                       + lipTravel * 0.52;

        float3 rimCol = float3(0.0);
        float rimA = 0.0;

        float rimOverlayEnergy = (bevelSlope * 0.62 + fresnel * 0.38) * rimHalo * (0.52 + 0.44 * rimBias);
        rimCol += iridRim * rimOverlayEnergy * iridescenceStrength * (isPrimary > 0.5 ? 0.38 : 0.74);
        rimA += rimOverlayEnergy * (isPrimary > 0.5 ? 0.28 : 0.46);

        float specSum = spec1 * 0.82 * specularStrength + spec2 * 0.38 * bevelT * specularStrength;
        rimCol += mix(float3(1.0, 0.97, 1.0), iridRim, 0.38) * specSum * rimHalo;
        rimA += specSum * rimHalo * 0.65;

        float3 lipColor = mix(iridRim * 1.24, float3(1.0, 0.97, 0.99), isPrimary > 0.5 ? 0.52 : 0.34);
        float lipAlpha = crispRim * clamp(lipLight * rimBrightness, 0.0, 1.2);
        rimCol += lipColor * lipAlpha;
        rimA += lipAlpha * 0.94;

        if (waveCrest > 0.002) {
            rimCol += mix(float3(1.0, 0.96, 0.99), iridWave, 0.62) * waveCrest * 0.46;
            rimA += waveCrest * 0.36;
        }

        rimA = clamp(rimA, 0.0, 0.96) * shapeAlpha;
        rimCol = rimCol / (1.0 + max(rimCol - 0.96, 0.0) * 0.42);
        float3 finalPremul = rimCol * rimA + surfPremul * (1.0 - rimA);
        float finalAlpha = rimA + outAlpha * (1.0 - rimA);
        return half4(half3(clamp(finalPremul, 0.0, 1.0)), half(clamp(finalAlpha, 0.0, 1.0)));
    }

    return half4(half3(clamp(surfPremul, 0.0, 1.0)), half(clamp(outAlpha, 0.0, 1.0)));
}
"""

    /**
     * Draws only the rim layer of the glass panel, on its own. It repeats the panel's rim math
     * with a steeper bevel curve (mix factor 0.5), sharper highlights (exponents 38 and 22,
     * against 34 and 20 on the panel) and no body colour. The ripple is evaluated before the early
     * exit because waveCrest decides whether interior pixels are kept. The shader returns
     * transparent outside the shape, and for pixels deeper than 1.4 bevel widths that carry no
     * crest. Rim alpha is capped at 0.96 before the shape alpha is applied. Colours above 0.96 are
     * softly compressed, and the result leaves premultiplied by alpha.
     */
    val GLASS_RIM = """
uniform float2 uSize;
uniform float uDensity;
uniform float uCornerRadius;
uniform float uTime;
uniform float2 uTilt;
uniform float uScrollOffset;
uniform float4 uRipple;
uniform float4 uStyleA;
uniform float4 uStyleB;

$COMMON_MATH
$TOUCH_RIPPLE

half4 main(float2 fragCoord) {
    float2 position = fragCoord / max(uDensity, 1.0);
    float2 halfSize = max(uSize * 0.5, float2(1.0));
    float r = min(uCornerRadius, min(halfSize.x, halfSize.y));
    float2 p = position - halfSize;

    float2 grad = float2(0.0);
    float d = sdRoundedBoxGrad(p, halfSize, r, grad);
    float inset = max(-d, 0.0);
    float bevelWidth = max(uStyleA.x, 1.0);
    float shapeAlpha = smoothstep(0.8, -0.8, d);

    float2 rippleNormal = float2(0.0);
    float waveCrest = 0.0;
    float2 rippleUVDisp = float2(0.0);
    float2 rippleCADisp = float2(0.0);
    evalTouchRipple(position, inset, uRipple, rippleNormal, waveCrest, rippleUVDisp, rippleCADisp);

    if (shapeAlpha <= 0.001 || (inset > bevelWidth * 1.4 && waveCrest <= 0.002)) {
        return half4(0.0);
    }

    float iridescenceStrength = uStyleA.z;
    float specularStrength = uStyleB.x;
    float rimBrightness = uStyleB.y;
    float isPrimary = uStyleB.w;

    float bevelT = clamp(1.0 - inset / bevelWidth, 0.0, 1.0);
    float bevelT2 = bevelT * bevelT;
    float bevelSlope = bevelT2 * mix(1.0, bevelT, 0.5);

    float2 nXY = grad * bevelSlope * 0.90 + rippleNormal;
    float nZ = sqrt(max(0.05, 1.0 - clamp(dot(nXY, nXY), 0.0, 0.95)));
    float3 N = normalize(float3(nXY, nZ));

    float3 V = normalize(float3(-uTilt.x * 0.85, -uTilt.y * 0.78, 1.0));
    float NdotV = clamp(dot(N, V), 0.0, 1.0);
    float invNdotV = 1.0 - NdotV;
    float fresnel = invNdotV * invNdotV * mix(1.0, invNdotV, 0.2);

    float2 uvLocal = (position + rippleUVDisp) / max(uSize, float2(1.0));
    float opd = invNdotV * 1.55
              + dot(uvLocal - 0.5, float2(0.75, 0.36) + uTilt * 0.98)
              + uTilt.x * 0.58 + uTilt.y * 0.36
              + uScrollOffset * 0.0020
              + 0.16 * sin(uvLocal.x * 4.4 + uTime * 0.55 + uTilt.x * 3.8)
              + waveCrest * 0.45;
    float3 iridRim = mirageThinFilm(opd + 0.22 + dot(grad, float2(0.42, -0.30) + uTilt * 0.82));

    float3 L1 = normalize(float3(-0.22 + uTilt.x * 1.48, -0.50 + uTilt.y * 1.18, 0.66));
    float3 L2 = normalize(float3(0.32 - uTilt.x * 1.18, 0.54 - uTilt.y * 0.96, 0.52));
    float3 H1 = normalize(L1 + V);
    float3 H2 = normalize(L2 + V);

    float nh1 = max(dot(N, H1), 0.0);
    float nh1_2 = nh1 * nh1;
    float nh1_4 = nh1_2 * nh1_2;
    float nh1_8 = nh1_4 * nh1_4;
    float nh1_16 = nh1_8 * nh1_8;
    float spec1 = nh1_16 * nh1_16 * nh1_4 * nh1_2;

    float nh2 = max(dot(N, H2), 0.0);
    float nh2_2 = nh2 * nh2;
    float nh2_4 = nh2_2 * nh2_2;
    float nh2_8 = nh2_4 * nh2_4;
    float spec2 = nh2_8 * nh2_8 * nh2_4 * nh2_2;

    float crispRim = smoothstep(2.0, 0.3, inset) * smoothstep(0.0, 0.45, inset);
    float innerHalo = smoothstep(bevelWidth * 1.15, 0.0, inset);
    float topBottomBias = 0.48 + 0.52 * abs(grad.y);

    float lipDx = (uvLocal.x - (0.5 + uTilt.x * 0.68)) * 2.8;
    float lipTravel = exp(-(lipDx * lipDx)) * (0.45 + 0.55 * abs(grad.y));
    float3 gradDir = normalize(float3(grad, 0.35));
    float lipLight = 0.46 + 0.56 * max(dot(gradDir, L1), 0.0)
                   + 0.38 * max(dot(gradDir, L2), 0.0)
                   + lipTravel * 0.52;

    float3 col = float3(0.0);
    float a = 0.0;

    float rimEnergy = (bevelSlope * 0.62 + fresnel * 0.38) * innerHalo * (0.52 + 0.44 * topBottomBias);
    col += iridRim * rimEnergy * iridescenceStrength * (isPrimary > 0.5 ? 0.38 : 0.74);
    a += rimEnergy * (isPrimary > 0.5 ? 0.28 : 0.46);

    float specSum = spec1 * 0.82 * specularStrength + spec2 * 0.38 * bevelT * specularStrength;
    col += mix(float3(1.0, 0.97, 1.0), iridRim, 0.38) * specSum * innerHalo;
    a += specSum * innerHalo * 0.65;

    float3 lipColor = mix(iridRim * 1.24, float3(1.0, 0.97, 0.99), isPrimary > 0.5 ? 0.52 : 0.34);
    float lipAlpha = crispRim * clamp(lipLight * rimBrightness, 0.0, 1.2);
    col += lipColor * lipAlpha;
    a += lipAlpha * 0.94;

    if (waveCrest > 0.002) {
        col += mix(float3(1.0, 0.96, 0.99), iridRim, 0.62) * waveCrest * 0.46;
        a += waveCrest * 0.36;
    }

    a = clamp(a, 0.0, 0.96) * shapeAlpha;
    col = col / (1.0 + max(col - 0.96, 0.0) * 0.42);
    return half4(half3(clamp(col * a, 0.0, 1.0)), half(a));
}
"""

    /**
     * Turns the `layer` input's alpha into a glass icon with a glow around it. A transparent pixel
     * (alpha 0.005 or less) takes 24 alpha samples on two rings, of radius 8.5 and 17.5, around
     * two offset origins. With weights of 0.62 and 0.38 over six directions, full coverage
     * averages to exactly 1 before the glow curve is applied. An opaque pixel estimates its edge
     * normal by subtracting sampled directions weighted by alpha, taking 12 samples at radius 2
     * and 9.5. The minimum of the inner ring marks the near edge. Sample points are multiplied
     * back by density because layer.eval takes pixel coordinates. fastTanh clamps its input to ±10
     * to keep exp finite. The ripple is given inset 16, so its displacement is never tapered.
     */
    val GLASS_ICON = """
uniform shader layer;
uniform float2 uSize;
uniform float uDensity;
uniform float uTime;
uniform float2 uTilt;
uniform float4 uRipple;
uniform float uGlowPadding;

$COMMON_MATH
$TOUCH_RIPPLE

float fastTanh(float x) {
    float cx = clamp(x, -10.0, 10.0);
    float e2 = exp(2.0 * cx);
    return (e2 - 1.0) / (e2 + 1.0);
}

half4 main(float2 fragCoord) {
    float density = max(uDensity, 1.0);
    float2 position = fragCoord / density;
    half4 center = layer.eval(fragCoord);
    float a = float(center.a);

    if (a <= 0.005) {
        float aquaAccum = 0.0;
        float pinkAccum = 0.0;
        float2 aquaOrigin = position + float2(6.0, -4.0);
        float2 pinkOrigin = position + float2(-8.0, 4.0);

        for (int i = 0; i < 6; i++) {
            float ang0 = float(i) * (6.2831853 / 6.0);
            float2 off0 = float2(cos(ang0), sin(ang0)) * 8.5;
            aquaAccum += float(layer.eval((aquaOrigin + off0) * density).a) * 0.62;
            pinkAccum += float(layer.eval((pinkOrigin + off0) * density).a) * 0.62;

            float ang1 = ang0 + 0.5235988;
            float2 off1 = float2(cos(ang1), sin(ang1)) * 17.5;
            aquaAccum += float(layer.eval((aquaOrigin + off1) * density).a) * 0.38;
            pinkAccum += float(layer.eval((pinkOrigin + off1) * density).a) * 0.38;
        }
        aquaAccum = clamp(aquaAccum / 6.0, 0.0, 1.0);
        pinkAccum = clamp(pinkAccum / 6.0, 0.0, 1.0);

        float aquaGlow = aquaAccum > 0.0 ? pow(aquaAccum, 1.35) * 0.44 : 0.0;
        float pinkGlow = pinkAccum > 0.0 ? pow(pinkAccum, 1.35) * 0.40 : 0.0;
        float3 glowCol = float3(0.48, 0.90, 0.90) * aquaGlow + float3(0.96, 0.58, 0.85) * pinkGlow;
        float glowAlpha = clamp(aquaGlow + pinkGlow, 0.0, 0.68);
        if (glowAlpha <= 0.002) {
            return half4(0.0);
        }
        return half4(half3(clamp(glowCol, 0.0, 1.0)), half(glowAlpha));
    }

    float2 grad = float2(0.0);
    float depthAccum = 0.0;
    float ring0Min = 1.0;

    for (int i = 0; i < 6; i++) {
        float ang0 = float(i) * (6.2831853 / 6.0);
        float2 d0 = float2(cos(ang0), sin(ang0));
        float s0 = float(layer.eval((position + d0 * 2.0) * density).a);
        grad -= d0 * s0 * 0.58;
        ring0Min = min(ring0Min, s0);
        depthAccum += s0 * 0.58;

        float ang1 = ang0 + 0.5235988;
        float2 d1 = float2(cos(ang1), sin(ang1));
        float s1 = float(layer.eval((position + d1 * 9.5) * density).a);
        grad -= d1 * s1 * 0.42;
        depthAccum += s1 * 0.42;
    }

    float edgeMaskNear = 1.0 - ring0Min;
    float inwardDepth = clamp(depthAccum / 6.0, 0.0, 1.0);
    float bevelBand = clamp(1.0 - inwardDepth, 0.0, 1.0);
    float gradLen = length(grad);
    float2 nDir = gradLen > 0.001 ? (grad / gradLen) : float2(0.0);

    float2 rippleNormal = float2(0.0);
    float waveCrest = 0.0;
    float2 rippleUVDisp = float2(0.0);
    float2 rippleCADisp = float2(0.0);
    evalTouchRipple(position, 16.0, uRipple, rippleNormal, waveCrest, rippleUVDisp, rippleCADisp);

    float2 innerSize = max(uSize - float2(uGlowPadding * 2.0), float2(1.0));
    float2 uv = (position + rippleUVDisp - float2(uGlowPadding)) / innerSize;

    float spineSide = (uv.x - 0.50) * 0.72 + (uv.y - 0.50) * 0.72;
    float2 facetTilt = float2(0.28, -0.22) * fastTanh(spineSide * 4.5);
    float spineCrest = exp(-(spineSide * spineSide) * 90.0);

    float2 nXY = nDir * clamp(gradLen * 0.44, 0.0, 0.80) + facetTilt + rippleNormal;
    float nZ = sqrt(max(0.08, 1.0 - clamp(dot(nXY, nXY), 0.0, 0.92)));
    float3 N = normalize(float3(nXY, nZ));

    float3 V = normalize(float3(-uTilt.x * 0.52, -uTilt.y * 0.52, 1.0));
    float NdotV = clamp(dot(N, V), 0.0, 1.0);
    float invNdotV = max(1.0 - NdotV, 0.0);
    float fresnel = invNdotV > 0.0 ? pow(invNdotV, 1.8) : 0.0;

    float facetMix = smoothstep(-0.18, 0.24, spineSide + uTilt.x * 0.14);
    float phase = (1.0 - NdotV) * 1.1 + uv.x * 0.65 - uv.y * 0.45 + uTilt.x * 0.35 + uTilt.y * 0.25 + 0.08 * sin(uTime * 0.8);
    float3 irid = mirageThinFilm(phase);

    float3 aqua = float3(0.32, 0.93, 0.94);
    float3 iris = float3(0.64, 0.50, 0.96);
    float3 pink = float3(0.97, 0.48, 0.84);
    float3 peach = float3(1.00, 0.76, 0.54);
    float3 pearl = float3(0.99, 0.96, 1.00);

    float3 leftWingCol = mix(aqua, iris, smoothstep(0.15, 0.85, uv.x));
    float3 rightWingCol = mix(pink, peach, smoothstep(0.20, 0.92, uv.y + uTilt.y * 0.18));
    float3 body = mix(leftWingCol, rightWingCol, facetMix);
    body = mix(body, irid, 0.34);

    float3 L1 = normalize(float3(-0.42 + uTilt.x * 0.75, -0.58 + uTilt.y * 0.65, 0.74));
    float3 L2 = normalize(float3(0.52 - uTilt.x * 0.55, 0.55 - uTilt.y * 0.45, 0.62));
    float3 H1 = normalize(L1 + V);
    float3 H2 = normalize(L2 + V);

    float nh1 = max(dot(N, H1), 0.0);
    float nh1_2 = nh1 * nh1;
    float nh1_4 = nh1_2 * nh1_2;
    float nh1_8 = nh1_4 * nh1_4;
    float nh1_16 = nh1_8 * nh1_8;
    float spec1 = nh1_16 * nh1_8 * nh1_4 * nh1_2;

    float nh2 = max(dot(N, H2), 0.0);
    float nh2_2 = nh2 * nh2;
    float nh2_4 = nh2_2 * nh2_2;
    float nh2_8 = nh2_4 * nh2_4;
    float nh2_16 = nh2_8 * nh2_8;
    float spec2 = nh2_16 * nh2_2;

    float3 col = body * (0.76 + 0.38 * fresnel);
    col += mix(irid, pearl, 0.45) * bevelBand * 0.42;
    col += mix(pearl, aqua, 0.35) * spineCrest * 0.30 * inwardDepth;
    col += pearl * (spec1 * 0.78 + spec2 * 0.30);
    col += mix(pearl, irid, 0.25) * edgeMaskNear * 0.86;
    col += irid * waveCrest * 0.58;

    float outAlpha = a * mix(0.84, 1.0, clamp(edgeMaskNear + bevelBand * 0.55 + spec1 * 0.4, 0.0, 1.0));
    col = col / (1.0 + max(col - 0.98, 0.0) * 0.36);

    return half4(half3(clamp(col * outAlpha, 0.0, 1.0)), half(clamp(outAlpha, 0.0, 1.0)));
}
"""

    /**
     * Paints four thin, wavy horizontal lines across the view. Their mean heights are 0.44, 0.49,
     * 0.90 and 0.95 in uv, and each sways with time and horizontal tilt. Each line is a Gaussian
     * in its vertical distance. For example, lipA falls to 1/e at about 0.014 uv from its wave,
     * while its halo reaches 1/e near 0.056. Below wave A, lowerMask fills a translucent tinted
     * sheet whose sides brighten within 0.18 of the left and right edges. A diagonal foil band
     * follows tilt. Alpha is capped at 0.92, and colour is limited to 1.18 and then softly
     * compressed before being premultiplied.
     */
    val GLASS_RIBBONS = """
uniform float2 uSize;
uniform float uDensity;
uniform float uTime;
uniform float2 uTilt;

$COMMON_MATH

half4 main(float2 fragCoord) {
    float2 position = fragCoord / max(uDensity, 1.0);
    float2 uv = position / max(uSize, float2(1.0));
    float t = uTime * 0.42;

    float waveA = 0.44 + 0.048 * sin(uv.x * 4.5 + t + uTilt.x * 1.4) + 0.018 * cos(uv.x * 8.2 - t * 0.65);
    float waveB = 0.49 + 0.042 * cos(uv.x * 3.8 - t * 0.75 + 1.1 + uTilt.x * 1.2);
    float waveC = 0.90 + 0.036 * sin(uv.x * 5.0 - t * 0.82 + 1.4 + uTilt.x * 1.5);
    float waveD = 0.95 + 0.026 * cos(uv.x * 4.3 + t * 0.68 - 0.7 + uTilt.x * 1.15);

    float distA = uv.y - waveA;
    float distB = uv.y - waveB;
    float distC = uv.y - waveC;
    float distD = uv.y - waveD;

    float lipA = exp(-(distA * distA) * 5200.0);
    float haloA = exp(-(distA * distA) * 320.0);
    float lipB = exp(-(distB * distB) * 3600.0);
    float haloB = exp(-(distB * distB) * 260.0);
    float lipC = exp(-(distC * distC) * 5600.0);
    float haloC = exp(-(distC * distC) * 360.0);
    float lipD = exp(-(distD * distD) * 4400.0);

    float phase = uv.x * 1.05 + uv.y * 0.35 + uTilt.x * 0.50 + uTilt.y * 0.25 + t * 0.22;
    float3 iridA = mirageThinFilm(phase);
    float3 iridB = mirageThinFilm(phase + 0.30);
    float3 iridC = mirageThinFilm(phase + 0.58);

    float3 col = float3(0.0);
    float alpha = 0.0;

    float lowerMask = smoothstep(-0.01, 0.025, distA);
    float3 sheetCol = mix(float3(0.24, 0.12, 0.35), iridA * 0.42 + float3(0.18, 0.09, 0.28), 0.24);
    float sideGlow = smoothstep(0.18, 0.0, min(uv.x, 1.0 - uv.x)) * lowerMask;
    col += (sheetCol + iridB * sideGlow * 0.26) * lowerMask * 0.64;
    alpha += lowerMask * 0.52;

    col += mix(iridA, float3(1.0, 0.96, 0.99), 0.22) * (lipA * 0.85 + haloA * 0.22);
    alpha += lipA * 0.70 + haloA * 0.20;

    col += mix(iridB, float3(1.0, 0.94, 0.98), 0.18) * (lipB * 0.56 + haloB * 0.14);
    alpha += lipB * 0.44 + haloB * 0.13;

    col += mix(iridC, float3(1.0, 0.95, 0.92), 0.24) * (lipC * 0.90 + haloC * 0.26);
    alpha += lipC * 0.74 + haloC * 0.23;

    col += mix(iridA, float3(1.0, 0.95, 0.98), 0.20) * lipD * 0.58;
    alpha += lipD * 0.46;

    float foilDiag = (uv.x * 0.72 + uv.y * 0.42) - (0.56 + uTilt.x * 0.42 + uTilt.y * 0.24);
    float foilBand = exp(-(foilDiag * foilDiag) * 14.0) * 0.14;
    col += iridA * foilBand;
    alpha += foilBand * 0.26;

    alpha = clamp(alpha, 0.0, 0.92);
    col = clamp(col, 0.0, 1.18);
    col = col / (1.0 + max(col - 0.94, 0.0) * 0.42);

    return half4(half3(clamp(col * alpha, 0.0, 1.0)), half(alpha));
}
"""

    /**
     * Fills every pixel with an opaque, flowing iridescent band pattern. It measures `along` and
     * `across` from uOrigin, which is in pixels because it is subtracted before the density
     * divide. Both are projections onto uFlowDir and its perpendicular, so their scale follows the
     * length of uFlowDir. Two travelling waves, each bent by the cross-flow coordinate, are mixed
     * in a 0.62/0.38 ratio into a crest value in 0..1. Squaring that crest sharpens the peaks. The
     * squared crest both whitens the colour and scales its brightness from 0.74 up to 1.18, and
     * the soft compression above 0.94 keeps the peaks from clipping flat.
     */
    val TRACE_WAVE = """
uniform float uDensity;
uniform float uTime;
uniform float2 uOrigin;
uniform float2 uFlowDir;

$COMMON_MATH

half4 main(float2 fragCoord) {
    float density = max(uDensity, 1.0);
    float2 relDp = (fragCoord - uOrigin) / density;
    float2 perp = float2(-uFlowDir.y, uFlowDir.x);
    float along = dot(relDp, uFlowDir);
    float across = dot(relDp, perp);

    float t = uTime * 0.65;
    float waveA = 0.5 + 0.5 * sin(along * 0.052 - t * 2.8 + 0.65 * cos(across * 0.042 - t * 0.9));
    float waveB = 0.5 + 0.5 * cos(along * 0.034 - t * 1.9 + 1.1 + 0.55 * sin(across * 0.032 + t * 0.72));
    float crest = clamp(waveA * 0.62 + waveB * 0.38, 0.0, 1.0);
    float ribbonPeak = crest * crest;

    float phase = along * 0.0058 - t * 0.38 + across * 0.0018 + waveA * 0.14;
    float3 iridA = mirageThinFilm(phase);
    float3 iridB = mirageThinFilm(phase + 0.28);
    float3 irid = mix(iridA, iridB, waveB * 0.48);

    float3 col = mix(irid, float3(1.0, 0.96, 0.99), 0.14 + ribbonPeak * 0.36);
    col *= (0.74 + 0.44 * ribbonPeak);
    col = col / (1.0 + max(col - 0.94, 0.0) * 0.42);
    return half4(half3(clamp(col, 0.0, 1.0)), half(1.0));
}
"""

    /**
     * Renders the dusk field as an opaque backdrop, with uv measured over this view's own size. A
     * grain offset of ±0.006 is keyed to raw pixel coordinates, so it stays fixed to the screen
     * while time, tilt and scroll move the field. The glass panel shader calls the same duskField
     * with its own screen coordinates. When the backdrop covers that screen frame and both receive
     * the same time, tilt and scroll values, the panel refracts colours that line up with this
     * background.
     */
    val DUSK_BACKGROUND = """
uniform float2 uSize;
uniform float uDensity;
uniform float uTime;
uniform float2 uTilt;
uniform float uScrollOffset;

$COMMON_MATH
$DUSK_FIELD

half4 main(float2 fragCoord) {
    float2 position = fragCoord / max(uDensity, 1.0);
    float2 uv = position / max(uSize, float2(1.0));
    float3 col = duskField(uv, uTime, uTilt, uScrollOffset);
    float grain = (hash12(fragCoord) - 0.5) * 0.012;
    col += grain;
    return half4(half3(clamp(col, 0.0, 1.0)), half(1.0));
}
"""

    /**
     * Draws two soft tinted glows plus concentric gradient rings around the view centre. Both glow
     * centres move opposite to each other with tilt, and their squared falloff spans 1.1 base
     * diameters. uRingCount is rounded, so 2.6 draws rings 0 to 2, and the loop stops at 16
     * regardless of the count. Ring i has radius (uBaseDiameter + i*uSpacing)/2, and its opacity
     * falls by 0.16 per ring from 0.62 down to a floor of 0.22. Ring colour cycles through four
     * stops around the angle, spun by time and tilt, with each ring offset by 0.733 radians.
     * Pixels outside a ring's core and halo skip it. Accumulated colour is capped at 1.
     */
    val IRIDESCENT_RINGS = """
uniform float2 uSize;
uniform float uDensity;
uniform float uTime;
uniform float2 uTilt;
uniform float uRingCount;
uniform float uBaseDiameter;
uniform float uSpacing;

half4 main(float2 fragCoord) {
    float2 position = fragCoord / max(uDensity, 1.0);
    float2 center = uSize * 0.5;
    float2 p = position - center;
    float dist = length(p);
    float angle = atan(p.y, p.x);

    float glowRadius = max(uBaseDiameter * 1.1, 1.0);
    float2 warmCenter = float2(-58.0 + uTilt.x * 20.0, 8.0 + uTilt.y * 14.0);
    float2 coolCenter = float2(62.0 - uTilt.x * 20.0, -12.0 - uTilt.y * 14.0);

    float warmT = clamp((length(p - warmCenter) - 8.0) / glowRadius, 0.0, 1.0);
    float warmFalloff = 1.0 - smoothstep(0.0, 1.0, warmT);
    warmFalloff *= warmFalloff;
    float3 warmCol = mix(float3(0.96, 0.54, 0.44), float3(0.78, 0.34, 0.62), smoothstep(0.0, 0.7, warmT));
    float warmAlpha = warmFalloff * 0.42;

    float coolT = clamp((length(p - coolCenter) - 8.0) / glowRadius, 0.0, 1.0);
    float coolFalloff = 1.0 - smoothstep(0.0, 1.0, coolT);
    coolFalloff *= coolFalloff;
    float3 coolCol = mix(float3(0.36, 0.90, 0.92), float3(0.54, 0.46, 0.90), smoothstep(0.0, 0.7, coolT));
    float coolAlpha = coolFalloff * 0.38;

    float3 premul = warmCol * warmAlpha + coolCol * coolAlpha;
    float alpha = clamp(warmAlpha + coolAlpha * (1.0 - warmAlpha), 0.0, 1.0);

    float baseSpin = uTime * 0.25 + uTilt.x * 0.9;
    float countF = max(floor(uRingCount + 0.5), 0.0);

    for (int i = 0; i < 16; i++) {
        float fi = float(i);
        if (fi >= countF) {
            break;
        }
        float radius = 0.5 * (uBaseDiameter + fi * uSpacing);
        float dr = abs(dist - radius);
        float lineWidth = (i == 0) ? 1.6 : 1.2;
        float opacity = max(0.22, 0.62 - fi * 0.16);

        float core = 1.0 - smoothstep(lineWidth * 0.5 - 0.55, lineWidth * 0.5 + 0.55, dr);
        float halo = exp(-(dr * dr) / 28.0) * 0.32;
        if (core + halo <= 0.001) {
            continue;
        }

        float theta = fract((angle - (baseSpin + fi * 0.733038)) / 6.2831853);
        float s = theta * 4.0;
        float3 c0 = float3(0.98, 0.76, 0.68);
        float3 c1 = float3(0.95, 0.64, 0.86);
        float3 c2 = float3(0.48, 0.90, 0.88);
        float3 c3 = float3(0.68, 0.52, 0.94);
        float3 ringCol;
        if (s < 1.0) {
            ringCol = mix(c0, c1, smoothstep(0.0, 1.0, s));
        } else if (s < 2.0) {
            ringCol = mix(c1, c2, smoothstep(0.0, 1.0, s - 1.0));
        } else if (s < 3.0) {
            ringCol = mix(c2, c3, smoothstep(0.0, 1.0, s - 2.0));
        } else {
            ringCol = mix(c3, c0, smoothstep(0.0, 1.0, s - 3.0));
        }

        float coreA = core * opacity;
        float haloA = halo * opacity * 0.55;
        float3 haloCol = mix(float3(0.88, 0.72, 0.96), ringCol, 0.45);

        premul += ringCol * coreA + haloCol * haloA;
        alpha = clamp(alpha + coreA + haloA * (1.0 - alpha), 0.0, 1.0);
    }

    return half4(half3(min(premul, float3(1.0))), half(alpha));
}
"""
}
