/*
 * Status values, each mapped to a one-digit string code from "0" to "5".
 */
package device.protocol;

public enum StatusCode {
    ParamError("0"),Success("1"),Failed("2"),
    EcuIdError("3"),Timeout("4"),OldPasswordError("5");
    private String code;
    StatusCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
