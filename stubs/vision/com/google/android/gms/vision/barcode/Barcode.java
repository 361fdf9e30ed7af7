// Stand-in for Google's Play services vision Barcode, which no registry here serves.
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int QR_CODE = 256;

    public String rawValue;
}
