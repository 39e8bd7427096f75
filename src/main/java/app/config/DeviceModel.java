/*
 * Pairs one device model string with a width value; only a single model is listed.
 */
package app.config;

public enum DeviceModel {
    SM_G9860("SM-G9860",640)
    ;
    public final String modelName;
    public final int width;
    DeviceModel(String modelName,int width){
        this.modelName = modelName;
        this.width = width;
    }
}
