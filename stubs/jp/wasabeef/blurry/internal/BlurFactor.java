// Plain stand-in for Blurry's internal BlurFactor (the library no longer serves it).
package jp.wasabeef.blurry.internal;

/**
 * No sampling or colour fields, unlike Blurry's.
 */
public class BlurFactor {
    public int width;
    public int height;
    public int radius;
}
