package de.peldeza.wasp2;

// A product of a scanned code: a = Ausführung, b = Nummer, d = details
public class MinProduct {

    private String a;
    private String b;
    private MinProductDetails d;

    public String getA() {
        return a;
    }

    public String getB() {
        return b;
    }

    public MinProductDetails getD() {
        return d;
    }

    public void setD(MinProductDetails d) {
        this.d = d;
    }
}
