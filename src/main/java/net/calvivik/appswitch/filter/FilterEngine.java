/*
 * Compiles a list of XML "exec" elements into arithmetic steps and runs them over an icon's pixels
 * as four float planes: alpha, red, green and blue. parse turns each element's three attributes
 * into a FilterStep and wraps the list in a FilterPlan, which preallocates every array the steps
 * need for icons of up to 250000 pixels. apply unpacks the bitmap into the source layer and runs
 * the steps in order; each step takes a plane, a per-pixel mean, an alpha-weighted mean or a
 * constant and writes one plane of the buffer or result layer. It then clamps the result layer and
 * packs it into a new bitmap. A plan's arrays are reused by every apply call made with it, so
 * those calls share that state.
 */
package net.calvivik.appswitch.filter;

import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Has only static methods; the nested classes carry the parsed plan and its working memory.
 */
public final class FilterEngine {


    /**
     * Walks the pull parser from its current event to the end of the document, turning each start
     * tag named exactly "exec" that has exactly three attributes into a step. The attributes are
     * read by position as target, command and source, not by name, and tags with another attribute
     * count are passed over. A parser or I/O exception makes the whole parse return null instead
     * of a partial plan; bad attribute text only disables that one step.
     */
    static FilterPlan parse(XmlResourceParser xmlParser) {
        List<FilterStep> steps = new LinkedList<FilterStep>();
        int eventType;
        try {
            eventType = xmlParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && xmlParser.getName().compareTo("exec") == 0
                        && xmlParser.getAttributeCount() == 3) {
                    steps.add(
                            parseStep(
                                    xmlParser.getAttributeValue(0),
                                    xmlParser.getAttributeValue(1),
                                    xmlParser.getAttributeValue(2)));
                }
                eventType = xmlParser.next();
            }
        } catch (Exception e) {
            // apply reads plan.steps without a check, so this null must not be passed on to it.
            return null;
        }
        return new FilterPlan(steps);
    }

    private static FilterStep parseStep(String target, String command, String source) {
        int operandIndex = 0;
        float constant = 0;
        int operandKind = 2;
        int input = 0;
        int destinationIndex = 0;
        int destinationKind = 2;
        int mode = 0;
        // charAt throws StringIndexOutOfBoundsException on a code that is too short, such as an
        // empty command or a one-letter target. That exception and the explicit throws below all
        // reach the catch, so malformed text yields a disabled step, never an error.
        try {
            switch (command.charAt(0)) {
                case 'A': {
                    mode = 4;
                    break;
                }
                case 'W': {
                    mode = 1;
                    break;
                }
                case 'M': {
                    mode = 2;
                    break;
                }
                case 'D': {
                    mode = 3;
                    break;
                }
                case 'S': {
                    mode = 5;
                    break;
                }
                default: {
                    throw new Exception();
                }
            }
            switch (target.charAt(0)) {
                case 'O': {
                    destinationKind = 2;
                    break;
                }
                case 'B': {
                    destinationKind = 1;
                    break;
                }
                default: {
                    throw new Exception();
                }
            }
            switch (target.charAt(1)) {
                case 'A': {
                    destinationIndex = 0;
                    break;
                }
                case 'R': {
                    destinationIndex = 1;
                    break;
                }
                case 'G': {
                    destinationIndex = 2;
                    break;
                }
                case 'B': {
                    destinationIndex = 3;
                    break;
                }
                default: {
                    throw new Exception();
                }
            }
            boolean isConstant;
            switch (source.charAt(0)) {
                case 'I': {
                    input = 0;
                    operandKind = 2;
                    isConstant = false;
                    break;
                }
                case 'O': {
                    input = 2;
                    operandKind = 2;
                    isConstant = false;
                    break;
                }
                case 'B': {
                    input = 1;
                    operandKind = 2;
                    isConstant = false;
                    break;
                }
                default: {
                    // Text not starting with I, O or B is tried as a number, so "0.5" gives
                    // constant 0.5 with operandKind 3, and unparsable text throws
                    // NumberFormatException. Setting input to 0 keeps constant steps from asking
                    // PlanFlags for the buffer layer.
                    constant = Float.parseFloat(source);
                    operandKind = 3;
                    input = 0;
                    isConstant = true;
                }
            }
            if (!isConstant) {
                switch (source.charAt(1)) {
                    case 'R': {
                        operandIndex = 1;
                        break;
                    }
                    case 'G': {
                        operandIndex = 2;
                        break;
                    }
                    case 'B': {
                        operandIndex = 3;
                        break;
                    }
                    case 'A': {
                        break;
                    }
                    case 'I': {
                        operandKind = 1;
                        break;
                    }
                    case 'H': {
                        operandKind = 0;
                        break;
                    }
                    default: {
                        throw new Exception();
                    }
                }
            }
        } catch (Exception e) {
            // a malformed attribute drops the step: mode 0 is skipped
            mode = 0;
        }
        return new FilterStep(mode, destinationKind, destinationIndex, input, operandKind, operandIndex, constant);
    }

    /**
     * Returns a filtered copy of a BitmapDrawable icon. It returns null when the icon is any other
     * Drawable, when its bitmap is null, or when it has more pixels than the plan's arrays hold.
     */
    static Drawable apply(Drawable icon, FilterPlan plan) {
        BitmapDrawable output = null;
        List<FilterStep> steps = plan.steps;
        if (icon instanceof BitmapDrawable) {
           final Bitmap bitmap = ((BitmapDrawable)icon).getBitmap();
           if (bitmap == null) {
               return null;
           }

           final int width = bitmap.getWidth();
           final int height = bitmap.getHeight();
           final int area = width * height;
           // 250000 is the length of every plan array: a 500x500 icon (exactly 250000) is
           // accepted, a 501x500 one is refused.
           if (area > 250000) {
              return null;
           }

           // These arrays are reused, not cleared, between calls. A result or buffer plane that a
           // step reads before any step writes it holds what the previous call left there, or
           // zeros on a new plan.
           final int[] pixels = plan.pixels;
           final float[][] layer0 = plan.sourcePlanes;
           final float[][] layer1 = plan.bufferPlanes;
           final float[][] layer2 = plan.resultPlanes;
           // Each layer (0 source, 1 buffer, 2 result) has a lazily computed alpha-weighted mean,
           // valid while isAvgNValid, and a lazily filled per-pixel RGB mean array, ready while
           // isAvgNReady.
           float avgColour0 = 0;
           float avgColour1 = 0;
           float avgColour2 = 0;
           boolean isAvg0Valid = false;
           boolean isAvg1Valid = false;
           boolean isAvg2Valid = false;
           final float[] avg0 = plan.cachedPlane0;
           final float[] avg1 = plan.cachedPlane1;
           final float[] avg2 = plan.cachedPlane2;
           boolean isAvg0Ready = false;
           boolean isAvg1Ready = false;
           boolean isAvg2Ready = false;

           // split ARGB pixels into alpha, red, green and blue planes
           bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
           for (int i = 0; i < area; i++) {
               final float[] blue = layer0[3];
               final float[] green = layer0[2];
               final float[] red = layer0[1];
               final float[] alpha = layer0[0];
               blue[i] = pixels[i] & 0xFF;
               green[i] = pixels[i] >> 8 & 0xFF;
               red[i] = pixels[i] >> 16 & 0xFF;
               // For a pixel with alpha 128 or more the shift sign-extends, but the mask still
               // leaves 0 to 255, e.g. 0x80FF0000 gives alpha 128 and red 255.
               alpha[i] = pixels[i] >> 24 & 0xFF;
           }

           // d is the plane being written, s the scalar operand and t the per-pixel operand. They
           // carry over between steps, and only the one matching the step's operandKind is
           // refreshed and read.
           float[] d = null;
           float s = 0;
           float[] t = null;
           for (FilterStep step : steps) {
               // Steps disabled by parseStep (mode 0) are skipped whole, including the cache
               // invalidation below.
               if (step.mode != 0) {

                   // Operand kind 0 is one alpha-weighted mean of the input layer, computed once
                   // until that layer is written again.
                   if (step.operandKind == 0) {
                       switch (step.input) {
                           case 0: if (!isAvg0Valid) {
                                       avgColour0 = weightedAverage(layer0, area);
                                       isAvg0Valid = true;
                                   }
                                   s = avgColour0;
                                   break;
                           case 1: if (!isAvg1Valid) {
                                       avgColour1 = weightedAverage(layer1, area);
                                       isAvg1Valid = true;
                                   }
                                   s = avgColour1;
                                   break;
                           case 2: if (!isAvg2Valid) {
                                       avgColour2 = weightedAverage(layer2, area);
                                       isAvg2Valid = true;
                                   }
                                   s = avgColour2;
                            default:
                       }
                   }

                   // Operand kind 1 is an array holding each pixel's mean of R, G and B. It exists
                   // only when PlanFlags asked for it for this input layer.
                   if (step.operandKind == 1) {
                       switch (step.input) {
                           case 0: if (!isAvg0Ready) {
                                       averageRgb(avg0, layer0, area);
                                       isAvg0Ready = true;
                                   }
                                   t = avg0;
                                   break;
                           case 1: if (!isAvg1Ready) {
                                       averageRgb(avg1, layer1, area);
                                       isAvg1Ready = true;
                                   }
                                   t = avg1;
                                   break;
                           case 2: if (!isAvg2Ready) {
                                       averageRgb(avg2, layer2, area);
                                       isAvg2Ready = true;
                                   }
                                   t = avg2;
                           default:
                       }
                   }

                   // The plane is read in place, so a step whose source is its own destination
                   // works on itself: Add "OR" from "OR" doubles the red result plane.
                   if (step.operandKind == 2) {
                       switch (step.input) {
                           case 0: t = layer0[step.operandIndex];
                                   break;
                           case 1: t = layer1[step.operandIndex];
                                   break;
                           case 2: t = layer2[step.operandIndex];
                           default:
                       }
                   }

                   if (step.operandKind == 3) {
                       s = step.constant;
                   }

                   // Kind 1 writes the buffer layer, which exists only if PlanFlags saw a step
                   // using it, and kind 2 writes the result layer; no step ever writes the source
                   // layer.
                   if (step.destinationKind == 1) {
                       d = layer1[step.destinationIndex];
                   }

                   if (step.destinationKind == 2) {
                       d = layer2[step.destinationIndex];
                   }

                   switch (step.mode) {
                       // Write fills the plane with the scalar, or copies the first area entries
                       // of the array operand.
                       case 1: {
                           if (step.operandKind == 0 || step.operandKind == 3) {
                               Arrays.fill(d, s);
                           }

                           if (step.operandKind == 1 || step.operandKind == 2) {
                               System.arraycopy(t, 0, d, 0, area);
                           }
                           break;
                       }

                       case 2: {
                           if (step.operandKind == 0 || step.operandKind == 3) {
                               for (int i = 0; i < area; i++) {
                                   d[i] = d[i] * s;
                               }
                           }

                           if (step.operandKind == 1 || step.operandKind == 2) {
                               for (int i = 0; i < area; i++) {
                                   d[i] = d[i] * t[i];
                               }
                           }
                           break;
                       }

                       case 4: {
                           if (step.operandKind == 0 || step.operandKind == 3) {
                               for (int i = 0; i < area; i++) {
                                   d[i] = d[i] + s;
                               }
                           }

                           if (step.operandKind == 1 || step.operandKind == 2) {
                               for (int i = 0; i < area; i++) {
                                   d[i] = d[i] + t[i];
                               }
                           }
                           break;
                       }

                       // A scalar divisor is turned into its reciprocal once, so dividing by 4
                       // multiplies each value by 0.25. A zero divisor gives an infinite factor:
                       // non-zero values become infinities and zeros become NaN.
                       case 3: {
                           if (step.operandKind == 0 || step.operandKind == 3) {
                               int i = 0;
                               s = 1 / s;
                               while (i < area) {
                                   d[i] *= s;
                                   ++i;
                               }
                           }

                           // A per-pixel divisor of zero gives an infinity or NaN at that pixel
                           // only.
                           if (step.operandKind == 1 || step.operandKind == 2) {
                               for (int j = 0; j < area; j++) {
                                   d[j] /= t[j];
                               }
                           }
                           break;
                       }

                       case 5: {
                           if (step.operandKind == 0 || step.operandKind == 3) {
                               for (int i = 0; i < area; i++) {
                                   d[i] = d[i] - s;
                               }
                           }

                           if (step.operandKind == 1 || step.operandKind == 2) {
                               for (int i = 0; i < area; i++) {
                                   d[i] = d[i] - t[i];
                               }
                           }
                       }
                   }

                   // the written layer invalidates its cached averages
                   switch (step.destinationKind) {
                       // The compound assignment in each condition always yields true. So every
                       // write to the buffer layer clears its two cache flags and breaks, and
                       // every write to the result layer clears the result flags, which forces
                       // later steps to recompute. Source-layer caches last the whole call.
                       case 1: if (isAvg1Valid |= true) {
                                   isAvg1Valid = false;
                                   isAvg1Ready = false;
                                   break;
                               }
                       case 2: if (isAvg2Valid |= true) {
                                   isAvg2Valid = false;
                                   isAvg2Ready = false;
                               }
                       default:
                   }
               }
           }

           // clamp the result planes and pack them back into ARGB pixels
           for (int i = 0; i < area; i++) {
               // The cast truncates toward zero, so 254.9 becomes 254 and -0.7 becomes 0 before
               // clamping. NaN casts to 0, positive infinity clamps to 255 and negative infinity
               // to 0.
               int a = (int) layer2[0][i];
               int r = (int) layer2[1][i];
               int g = (int) layer2[2][i];
               int b = (int) layer2[3][i];
               a = a > 255 ? 255 : (a < 0 ? 0 : a);
               r = r > 255 ? 255 : (r < 0 ? 0 : r);
               g = g > 255 ? 255 : (g < 0 ? 0 : g);
               b = b > 255 ? 255 : (b < 0 ? 0 : b);
               // The three shifts place alpha at bits 24 to 31: a 255, r 16, g 32, b 64 packs to
               // 0xFF102040.
               pixels[i] = a << 8 << 8 << 8 | (r << 8) << 8 | g << 8 | b;
           }

           // Keeps the source bitmap's config, falling back to ARGB_8888 when getConfig returns
           // null.
           final Bitmap filtered = Bitmap.createBitmap(pixels, width, height,
                   bitmap.getConfig() == null ? Bitmap.Config.ARGB_8888 : bitmap.getConfig());
           // The density is set to DENSITY_DEFAULT (160 dpi), whatever the source bitmap's density
           // was.
           filtered.setDensity(DisplayMetrics.DENSITY_DEFAULT);
           output = new BitmapDrawable(null, filtered);
        }
        return output;
    }

    /**
     * Returns the mean of (R+G+B)/3 weighted by alpha, so transparent pixels count for nothing.
     * One opaque pixel of grey 100 and one transparent pixel of grey 200 give (255·100 + 0·200) /
     * 255 = 100. The sums are doubles; when every alpha is zero the quotient is 0/0 and the result
     * is NaN.
     */
    private static float weightedAverage(float[][] layer, int area) {
        double runningSum = 0;
        double runningTotal = 0;
        for (int i = 0; i < area; i++) {
            final float alpha = layer[0][i];
            final float r = layer[1][i];
            final float g = layer[2][i];
            final float b = layer[3][i];

            runningSum += alpha * (r + g + b) / 3;
            runningTotal += alpha;
        }
        return (float) (runningSum / runningTotal);
    }

    /**
     * Writes each pixel's unweighted mean of R, G and B into result, ignoring alpha, so (30, 60,
     * 90) gives 60. Only the first area entries are written.
     */
    private static void averageRgb(float[] result, float[][] layer, int area) {
        for (int i = 0; i < area; i++) {
            float r = layer[1][i];
            float g = layer[2][i];
            float b = layer[3][i];
            result[i] = (r + g + b) / 3;
        }
    }

    /**
     * Bundles the steps with working arrays sized for the 250000-pixel maximum. The source and
     * result layers are always allocated, four planes of 250000 floats each, about 4 MB per layer.
     * The buffer layer and the three RGB-mean arrays are allocated only when PlanFlags reports
     * that a step uses them, so any of these may be null.
     */
    static final class FilterPlan {
        final List<FilterStep> steps;
        final PlanFlags flags;
        final int[] pixels;
        final float[][] sourcePlanes;
        final float[][] resultPlanes;
        final float[][] bufferPlanes;
        final float[] cachedPlane0;
        final float[] cachedPlane1;
        final float[] cachedPlane2;

        FilterPlan(List<FilterStep> steps) {
            this.steps = steps;
            this.flags = new PlanFlags(steps);
            pixels = new int[250000];
            // Array.newInstance(Float.TYPE, 4, 250000) builds a float[4][250000] whose index 0 is
            // alpha, 1 red, 2 green and 3 blue.
            sourcePlanes = (float[][]) Array.newInstance(Float.TYPE, 4, 250000);
            resultPlanes = (float[][]) Array.newInstance(Float.TYPE, 4, 250000);
            bufferPlanes = flags.usesSecondPlane ? (float[][]) Array.newInstance(Float.TYPE, 4, 250000) : null;
            cachedPlane0 = flags.cachesPlane0 ? new float[250000] : null;
            cachedPlane1 = flags.cachesPlane1 ? new float[250000] : null;
            cachedPlane2 = flags.cachesPlane2 ? new float[250000] : null;
        }
    }

    /**
     * Scans the enabled steps once to decide which optional arrays FilterPlan allocates. A step
     * reading or writing the buffer layer makes it allocate that layer, and operand kind 1 makes
     * it allocate the RGB-mean array for the step's input layer. Weighted means need no array.
     */
    static final class PlanFlags {
        final boolean usesSecondPlane;
        final boolean cachesPlane0;
        final boolean cachesPlane1;
        final boolean cachesPlane2;

        PlanFlags(List<FilterStep> steps) {
            boolean usesSecondPlane = false;
            boolean cachesPlane0 = false;
            boolean cachesPlane1 = false;
            boolean cachesPlane2 = false;
            for (FilterStep step : steps) {
                if (step.mode != 0) {
                    usesSecondPlane |= step.input == 1 || step.destinationKind == 1;
                    if (step.operandKind == 1) {
                        switch (step.input) {
                            case 0: cachesPlane0 = true;
                                    break;
                            case 1: cachesPlane1 = true;
                                    break;
                            case 2: cachesPlane2 = true;
                        }
                    }
                }
            }
            this.usesSecondPlane = usesSecondPlane;
            this.cachesPlane0 = cachesPlane0;
            this.cachesPlane1 = cachesPlane1;
            this.cachesPlane2 = cachesPlane2;
        }
    }

    /**
     * Holds one decoded step. mode: 0 disabled, 1 write, 2 multiply, 3 divide, 4 add, 5 subtract.
     * destinationKind: 1 buffer layer, 2 result layer. input: 0 source, 1 buffer, 2 result.
     * operandKind: 0 alpha-weighted mean, 1 per-pixel RGB mean, 2 the plane at operandIndex, 3
     * constant. Channel indexes run from 0 alpha to 3 blue.
     */
    static final class FilterStep {
        final int mode;
        final int destinationKind;
        final int destinationIndex;
        final int input;
        final int operandKind;
        final int operandIndex;
        final float constant;
        FilterStep(int mode, int destinationKind, int destinationIndex, int input, int operandKind, int operandIndex, float constant) {
            this.mode = mode;
            this.destinationKind = destinationKind;
            this.destinationIndex = destinationIndex;
            this.input = input;
            this.operandKind = operandKind;
            this.operandIndex = operandIndex;
            this.constant = constant;
        }
    }
}
