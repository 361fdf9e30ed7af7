// Stand-in for Google's Play services vision Detector, which no registry here serves:
// it turns what the camera stand-in saw into detections and hands them to its processor.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    // What this detector finds among the codes that the camera saw
    protected abstract SparseArray<T> detect(String... seen);

    void receiveFrame(String... seen) {
        if (processor != null)
            processor.receiveDetections(new Detections<T>(detect(seen)));
    }

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }
}
