/*
 * Result codes with integer values: negatives for failures, 200 and 400, and ranges from 1001 to
 * 1004, 1010 to 1015 and 1020 to 1022.
 */
package device.protocol;

public enum ResultCode {
    unknowCode(-1),//未知错误
    successCode(200),//操作成功
    failedCode(-2),//操作失败
    idMismatchCode(-3),//ID不匹配
    formatErrorCode(-4),//数据格式错误
    requestErrorCode(400),//请求错误
    updateStartCode(1001),//开始升级
    updateSuccesCode(1002),//升级成功
    updateFailedCode(1003),//升级失败
    updateSameVersionCode(1004),//版本相同
    bleUpdateReadyCode(1010),
    bleUpdateReceivedCode(1011),
    bleUpdatePackError(1012),
    bleUpdateSuccesCode(1013),
    bleUpdateFailCode(1014),
    bleUpdatingCode(1015),
    deviceIdNullCode(1020),
    deviceReadFailedCode(1021),
    deviceReadErrorCode(1022),
    ;

    private int code = 0;

    ResultCode(int code) {
        this.code = code;
    }

    /**
     * No lookup from int to constant exists here, so callers compare against getCode().
     */
    public int getCode() {
        return code;
    }

}
