/*
 * Named features, each holding a string equal to its own constant name.
 */
package device.protocol;

public enum FeatureName {
    ZalleRioInStorage("ZalleRioInStorage"),
    PeakShavingModeInStorage("PeakShavingModeInStorage"),
    OffGridCharging("OffGridCharging"),
    SellingFirst("SellingFirst"),
    GridParam("GridParam"),
    ATS("ATS"),
    SignalIsland("SignalIsland"),
    GridType("GridType"),
    Coexistence("Coexistence"),
    ElectricityPrice("ElectricityPrice");
    private String featureName="";

    FeatureName(String featureName) {
        this.featureName = featureName;
    }

    /**
     * Returns the stored string, which here matches name().
     */
    public String getName() {
        return featureName;
    }
}
