/*
 * Every field is public and keeps its Java default of null, false or 0 until the code building the
 * result sets it.
 */
package com.norrilin.acuantcommon.model;

import android.graphics.Bitmap;
import android.graphics.Point;

/**
 * The result of detecting or cropping a document: the cropped image and the document's corners,
 * with its measures, or the error.
 */
public class Image {

    public Bitmap image;
    public Point[] points;
    public boolean isPassport;
    public boolean isCorrectAspectRatio;
    public float aspectRatio;
    public int dpi;
    public Error error;
}
