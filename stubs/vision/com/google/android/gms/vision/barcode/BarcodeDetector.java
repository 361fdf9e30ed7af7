// Stand-in for Google's Play services vision BarcodeDetector, which no registry here serves:
// the camera stand-in shows it QR codes, and it finds them when it is set to that format.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;

public class BarcodeDetector extends Detector<Barcode> {

    private final int formats;

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    @Override
    protected SparseArray<Barcode> detect(String... seen) {
        SparseArray<Barcode> barcodes = new SparseArray<Barcode>();
        if ((formats & Barcode.QR_CODE) == 0)
            return barcodes;
        for (int i = 0; i < seen.length; i++) {
            Barcode barcode = new Barcode();
            barcode.rawValue = seen[i];
            barcodes.put(i, barcode);
        }
        return barcodes;
    }

    public static class Builder {
        private int formats;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
