// Stand-in for the snet library's SNet: holds the network, Internet and UI parts that requests use.
package org.skynetsoftware.snet;

public class SNet {

    /**
     * Logs each exchange when true.
     */
    public static boolean LOGGING = false;

    private static SNet instance;

    private final AndroidNetwork network;
    private final Internet internet;
    private final AndroidUI ui;

    private SNet(AndroidNetwork network, Internet internet, AndroidUI ui) {
        this.network = network;
        this.internet = internet;
        this.ui = ui;
    }

    public static void initialize(AndroidNetwork network, Internet internet, AndroidUI ui, AndroidTextManager textManager) {
        instance = new SNet(network, internet, ui);
    }

    public static SNet getInstance() {
        return instance;
    }

    public Internet getInternet() {
        return internet;
    }

    public AndroidNetwork getNetwork() {
        return network;
    }

    AndroidUI getUI() {
        return ui;
    }
}
