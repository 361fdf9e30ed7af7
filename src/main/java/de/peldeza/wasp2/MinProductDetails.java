package de.peldeza.wasp2;

// The details of a product as "Produktinformationen" shows them:
// a = Farbe, b = Breite, c = DIN, d = Griff, e = Sproßen-Höhe, f = Gewebe, g = Schienenlänge, h = Höhe, i = G-Flügel, j = Name, k = Fach, l = Sonstiges (Base64), x = X-Maß, z = Z-Maß
public class MinProductDetails {

    private String a;
    private String b;
    private String c;
    private String d;
    private String e;
    private String f;
    private String g;
    private String h;
    private String i;
    private String j;
    private String k;
    private String l;
    private String x;
    private String z;

    public String getA() {
        return a;
    }

    public String getB() {
        return b;
    }

    public String getC() {
        return c;
    }

    public String getD() {
        return d;
    }

    public String getE() {
        return e;
    }

    public String getF() {
        return f;
    }

    public String getG() {
        return g;
    }

    public String getH() {
        return h;
    }

    public String getI() {
        return i;
    }

    public String getJ() {
        return j;
    }

    public String getK() {
        return k;
    }

    public String getL() {
        return l;
    }

    public void setL(String l) {
        this.l = l;
    }

    public String getX() {
        return x;
    }

    public String getZ() {
        return z;
    }
}
