package de.peldeza.wasp2;

// A worker as getActiveWorkers.php lists him; pin is the value that the PIN rule makes of his PIN
public class WorkerDetails {

    private int workerid;
    private String name;
    private int pin;

    public int getWorkerid() {
        return workerid;
    }

    public String getName() {
        return name;
    }

    public int getPin() {
        return pin;
    }
}
