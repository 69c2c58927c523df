package app;

import android.graphics.Color;

import util.ArgUtils;

public final class Cam16 {
   public final float lightness;
   /**
    * colorfulness and saturation hold the constructor's fifth and sixth arguments, which fromInt
    * and fromJch fill with M* times the cosine and sine of hue; toInt never reads them.
    */
   public final float colorfulness;
   public final float saturation;
   public final float hue;
   public final float chroma;
   public final float brightness;

   /**
    * The argument order is hue, chroma, lightness, brightness and then the last two values, which
    * differs from the field order, so callers must match positions.
    */
   public Cam16(float hue, float chroma, float lightness, float brightness, float colorfulness, float saturation) {
      this.hue = hue;
      this.chroma = chroma;
      this.lightness = lightness;
      this.brightness = brightness;
      this.colorfulness = colorfulness;
      this.saturation = saturation;
   }

   // CAM16 appearance of an sRGB color under the default viewing conditions
   public static Cam16 fromInt(int argb) {
      // These are always the DEFAULT conditions, so toInt retraces this path only when it is given
      // the same conditions.
      ViewingConditions conditions = ViewingConditions.DEFAULT;
      float redL = RootUtils.linearized(Color.red(argb));
      float greenL = RootUtils.linearized(Color.green(argb));
      float blueL = RootUtils.linearized(Color.blue(argb));
      // linear sRGB -> XYZ
      float[][] srgbToXyz = RootUtils.SRGB_TO_XYZ;
      float[] xRow = srgbToXyz[0];
      float x = xRow[0] * redL + xRow[1] * greenL + xRow[2] * blueL;
      float[] yRow = srgbToXyz[1];
      float y = yRow[0] * redL + yRow[1] * greenL + yRow[2] * blueL;
      float[] zRow = srgbToXyz[2];
      float z = redL * zRow[0] + greenL * zRow[1] + blueL * zRow[2];
      // XYZ -> CAM16 RGB
      float[][] xyzToCam16Rgb = RootUtils.XYZ_TO_CAM16RGB;
      float[] rRow = xyzToCam16Rgb[0];
      float rT = rRow[0] * x + rRow[1] * y + rRow[2] * z;
      float[] gRow = xyzToCam16Rgb[1];
      float gT = gRow[0] * x + gRow[1] * y + gRow[2] * z;
      float[] bRow = xyzToCam16Rgb[2];
      float bT = x * bRow[0] + y * bRow[1] + z * bRow[2];
      // The rgbD factors scale each CAM16 channel separately; toInt divides by the same factors.
      float[] rgbD = conditions.rgbD;
      float rD = rgbD[0] * rT;
      float gD = rgbD[1] * gT;
      float bD = rgbD[2] * bT;
      float fl = conditions.fl;
      // Adaptation works on the magnitude scaled by fl, and signum reapplies the sign below so
      // that negative channels stay negative.
      double rScaled = Math.abs(rD) * fl;
      float rAF = (float)Math.pow(ArgUtils.quotient(rScaled, rScaled, rScaled, 100.0), 0.42);
      double gScaled = Math.abs(gD) * fl;
      float gAF = (float)Math.pow(ArgUtils.quotient(gScaled, gScaled, gScaled, 100.0), 0.42);
      double bScaled = Math.abs(bD) * fl;
      float bAF = (float)Math.pow(ArgUtils.quotient(bScaled, bScaled, bScaled, 100.0), 0.42);
      // The compression 400*f/(f+27.13) keeps the magnitude below 400 for f >= 0; for example, f =
      // 27.13 gives 200.
      float rA = Math.signum(rD) * 400.0F * rAF / (rAF + 27.13F);
      float gA = Math.signum(gD) * 400.0F * gAF / (gAF + 27.13F);
      float bA = Math.signum(bD) * 400.0F * bAF / (bAF + 27.13F);
      double rAd = rA;
      double rTimes11 = ArgUtils.product(rAd, rAd, rAd, 11.0);
      double gAd = gA;
      double bAd = bA;
      // a weighs gA by -12 against rA and bA over 11, and b subtracts a bA term from rA+gA over 9.
      float a = (float)(gAd * -12.0 + rTimes11 + bAd) / 11.0F;
      double rgSum = rA + gA;
      double bTimes2 = ArgUtils.product(bAd, bAd, bAd, 2.0);
      float b = (float)(rgSum - bTimes2) / 9.0F;
      float gTimes20 = gA * 20.0F;
      float u = (21.0F * bA + (rA * 20.0F + gTimes20)) / 20.0F;
      float p2 = (rA * 40.0F + gTimes20 + bA) / 20.0F;
      // atan2 gives degrees in (-180, 180], and a negative result wraps into [0, 360); for
      // example, -90 becomes 270.
      float hue = (float)Math.atan2(b, a) * 180.0F / 3.1415927F;
      if (hue < 0.0F) {
         hue += 360.0F;
      } else if (hue >= 360.0F) {
         hue -= 360.0F;
      }

      float hueRadians = 3.1415927F * hue / 180.0F;
      // ac is p2 times nbb, and J = 100*(ac/aw)^(z*c), so ac equal to aw gives J = 100.
      float ac = p2 * conditions.nbb;
      float aw = conditions.aw;
      float c = conditions.c;
      float j = (float)Math.pow(ac / aw, conditions.z * c) * 100.0F;
      Math.sqrt(j / 100.0F);
      float awPlus4 = aw + 4.0F;
      double huePrime = hue < 20.14 ? 360.0F + hue : hue;
      float t = (float)(Math.cos(huePrime * 3.141592653589793 / 180.0 + 2.0) + 3.8) * 0.25F * 3846.1538F * conditions.nc * conditions.ncb
            * (float)Math.sqrt(b * b + a * a) / (u + 0.305F);
      // alpha depends on n through (1.64 - 0.29^n)^0.73 and on t through t^0.9; toInt reverses the
      // t part with the exponent 1/0.9.
      float alpha = (float)Math.pow(1.64 - Math.pow(0.29, conditions.n), 0.73) * (float)Math.pow(t, 0.9);
      double jd = j;
      float chroma = alpha * (float)Math.sqrt(ArgUtils.quotient(jd, jd, jd, 100.0));
      // M is flRoot times chroma, and M* = 43.85965*ln(1 + 0.0228M), so zero chroma gives M* = 0
      // and both a* and b* are 0.
      float m = conditions.flRoot * chroma;
      Math.sqrt(alpha * c / awPlus4);
      float mstar = (float)Math.log(m * 0.0228F + 1.0F) * 43.85965F;
      double hueRad = hueRadians;
      float astar = mstar * (float)Math.cos(hueRad);
      float bstar = mstar * (float)Math.sin(hueRad);
      // The fourth argument is 1.7J/(1 + 0.007J), so J = 0 maps to 0 and J = 100 maps to 170/1.7 =
      // 100.
      return new Cam16(hue, chroma, j, 1.7F * j / (0.007F * j + 1.0F), astar, bstar);
   }

   /**
    * Skips the forward pipeline: it stores the given J, chroma and hue in degrees as they are,
    * without wrapping, and derives only M*, a*, b* and the 1.7J term, as fromInt does.
    */
   public static Cam16 fromJch(float j, float chroma, float hue) {
      ViewingConditions conditions = ViewingConditions.DEFAULT;
      double jd = j;
      double jFraction = ArgUtils.quotient(jd, jd, jd, 100.0);
      Math.sqrt(jFraction);
      float awPlus4 = conditions.aw + 4.0F;
      float m = conditions.flRoot * chroma;
      Math.sqrt(chroma / (float)Math.sqrt(jFraction) * conditions.c / awPlus4);
      double md = m;
      float mstar = (float)Math.log(md * 0.0228 + 1.0) * 43.85965F;
      double hueRadians = 3.1415927F * hue / 180.0F;
      float astar = mstar * (float)Math.cos(hueRadians);
      float bstar = mstar * (float)Math.sin(hueRadians);
      return new Cam16(hue, chroma, j, 1.7F * j / (0.007F * j + 1.0F), astar, bstar);
   }

   /**
    * Reads only lightness, chroma and hue, and reverses fromInt's steps under the given conditions
    * before passing XYZ to ColorConverter.argbFromXyz.
    */
   public final int toInt(ViewingConditions conditions) {
      float chroma = this.chroma;
      float lightness = this.lightness;
      double lightnessD;
      float alpha;
      // When chroma or lightness is zero, alpha is set to 0 directly, so the code never divides by
      // sqrt(J/100) = 0.
      if (chroma != 0.0 && (lightnessD = lightness) != 0.0) {
         alpha = chroma / (float)Math.sqrt(ArgUtils.quotient(lightnessD, lightnessD, lightnessD, 100.0));
      } else {
         alpha = 0.0F;
      }

      double alphaD = alpha;
      float t = (float)Math.pow(ArgUtils.quotient(alphaD, alphaD, alphaD, Math.pow(1.64 - Math.pow(0.29, conditions.n), 0.73)), 1.1111111111111112);
      double hueRadians = hue * 3.1415927F / 180.0F;
      float eHue = (float)(Math.cos(2.0 + hueRadians) + 3.8) * 0.25F;
      double lightnessValue = lightness;
      double jFraction = ArgUtils.quotient(lightnessValue, lightnessValue, lightnessValue, 100.0);
      double cD = conditions.c;
      double inverseC = ArgUtils.quotient(cD, cD, 1.0, cD);
      double zD = conditions.z;
      // jRoot raises J/100 to an exponent built from z and c, and aw then scales it into ac,
      // reversing how fromInt derived J from ac/aw.
      float jRoot = (float)Math.pow(jFraction, ArgUtils.quotient(zD, zD, inverseC, zD));
      float ac = conditions.aw * jRoot;
      float p1 = eHue * 3846.1538F * conditions.nc * conditions.ncb;
      float p2 = ac / conditions.nbb;
      float hSin = (float)Math.sin(hueRadians);
      float hCos = (float)Math.cos(hueRadians);
      // gamma is the length of (a, b) along the hue direction, and a and b take its cosine and
      // sine parts.
      float gamma = (0.305F + p2) * 23.0F * t / (t * 108.0F * hSin + (11.0F * t * hCos + p1 * 23.0F));
      float a = hCos * gamma;
      float b = gamma * hSin;
      float p2Times460 = p2 * 460.0F;
      // Each adapted channel is rebuilt as a linear mix of p2, a and b over 1403.
      float rA = (288.0F * b + (451.0F * a + p2Times460)) / 1403.0F;
      float gA = (p2Times460 - 891.0F * a - 261.0F * b) / 1403.0F;
      float bA = (p2Times460 - a * 220.0F - b * 6300.0F) / 1403.0F;
      double rAbs = Math.abs(rA);
      double rProduct = ArgUtils.product(rAbs, rAbs, rAbs, 27.13);
      // Reverses the 400*f/(f+27.13) compression; max(0, ...) turns the negative quotient that a
      // magnitude above 400 produces into 0.
      float rCBase = (float)Math.max(0.0, rProduct / (400.0 - rAbs));
      float rSign = Math.signum(rA);
      // 100/fl and the exponent 1/0.42 reverse fromInt's fl scaling and its 0.42 power.
      float flInverse = 100.0F / conditions.fl;
      float rC = rSign * flInverse * (float)Math.pow(rCBase, 2.380952380952381);
      double gAbs = Math.abs(gA);
      double gProduct = ArgUtils.product(gAbs, gAbs, gAbs, 27.13);
      float gCBase = (float)Math.max(0.0, gProduct / (400.0 - gAbs));
      float gC = Math.signum(gA) * flInverse * (float)Math.pow(gCBase, 2.380952380952381);
      double bAbs = Math.abs(bA);
      double bProduct = ArgUtils.product(bAbs, bAbs, bAbs, 27.13);
      float bCBase = (float)Math.max(0.0, bProduct / (400.0 - bAbs));
      float bC = Math.signum(bA) * flInverse * (float)Math.pow(bCBase, 2.380952380952381);
      float[] rgbD = conditions.rgbD;
      float rF = rC / rgbD[0];
      float gF = gC / rgbD[1];
      float bF = bC / rgbD[2];
      // CAM16 RGB -> XYZ
      float[][] cam16RgbToXyz = RootUtils.CAM16RGB_TO_XYZ;
      float[] xRow = cam16RgbToXyz[0];
      float x = xRow[0] * rF + xRow[1] * gF + xRow[2] * bF;
      float[] yRow = cam16RgbToXyz[1];
      float y = yRow[0] * rF + yRow[1] * gF + yRow[2] * bF;
      float[] zRow = cam16RgbToXyz[2];
      float z = rF * zRow[0] + gF * zRow[1] + bF * zRow[2];
      return ColorConverter.argbFromXyz(x, y, z);
   }
}
