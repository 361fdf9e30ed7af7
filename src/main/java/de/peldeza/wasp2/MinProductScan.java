package de.peldeza.wasp2;

// A scanned code {"t":"P","d":{...}}: type and product
public class MinProductScan {

    private String t;
    private MinProduct d;

    public MinProduct getD() {
        return d;
    }

    public void setD(MinProduct d) {
        this.d = d;
    }
}
