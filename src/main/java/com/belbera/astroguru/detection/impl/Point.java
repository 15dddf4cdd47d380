package com.belbera.astroguru.detection.impl;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A pixel of the palm image: its position and its grey value. Two points are the same point
 * when they stand at the same position.
 */
public class Point implements Serializable, Parcelable {

    private static final long serialVersionUID = 1L;

    public int x;
    public int y;
    public int pixel;

    /**
     * Without a grey value, pixel is 0.
     */
    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Point(int x, int y, int pixel) {
        this(x, y);
        this.pixel = pixel;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getPixel() {
        return pixel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Point)) return false;
        Point other = (Point) o;
        // The grey value is ignored, so a set holds one point per position.
        return x == other.x && y == other.y;
    }

    @Override
    public int hashCode() {
        // Matches equals: (1, 2) gives 31 + 2 = 33; (0, 31) and (1, 0) both give 31 but stay
        // unequal.
        return 31 * x + y;
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order x, y, pixel must match the read order in CREATOR.
        dest.writeInt(x);
        dest.writeInt(y);
        dest.writeInt(pixel);
    }

    public static final Creator<Point> CREATOR = new Creator<Point>() {
        @Override
        public Point createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads come back as x, y, pixel.
            return new Point(in.readInt(), in.readInt(), in.readInt());
        }

        @Override
        public Point[] newArray(int size) {
            return new Point[size];
        }
    };
}
