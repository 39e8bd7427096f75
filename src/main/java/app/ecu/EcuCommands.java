/*
 * Bridges requests from the app to an ECU through EcuApi and answers each one with a JSON string
 * through a ResultCallback. Most public methods start a new thread and parse the command text into
 * a list of maps with ParseUtils. They then check that the first map's "ecuid" matches the current
 * device id held in BaseApplication's storage info, call one EcuApi method, and map the reply's
 * "error", "answer" or "result" fields onto a StatusCode. The reply map carries "code" and, for
 * reads, "data", and is serialized with fastjson after a 200 ms pause. No state is shared between
 * calls: each one builds its own EcuApi and its own result maps.
 */
package app.ecu;

import com.lorsator.emapp.BaseApplication;

import device.protocol.StatusCode;

import app.util2.CommUtils;
import app.util2.EcuApi;
import app.util2.ParseUtils;

import ecu.EcuUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import com.alibaba.fastjson.JSON;

/**
 * ECU相关指令实现
 */
public class EcuCommands {


    /**
     * Writes a UID list to the ECU and reports only a "code". The status starts as EcuIdError, so
     * a request whose ecuid differs from the current device keeps that code and never reaches the
     * ECU.
     */
    public static void checkUidList(String command, ResultCallback<String> callback) {
        // The caller returns at once; the callback is invoked later on this new background thread,
        // not on the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> resultMap = new HashMap<>();
                StatusCode status = StatusCode.EcuIdError;
                Map<String, Object> dataMap = new HashMap<>();
                // Only element 0 of the parsed list is read. A null or empty parse answers with
                // ParamError and returns early, before the device id is looked up.
                List<Map<String, Object>> params = ParseUtils.parseObjectMapList(command);
                if (params == null || params.isEmpty()) {
                    status = StatusCode.ParamError;
                    resultMap.put("code", status.getCode());
                    try {
                        // If the sleep is interrupted, the catch only prints the stack trace and
                        // the callback is never invoked, so the caller gets no answer.
                        Thread.sleep(200);
                        callback.onResult(JSON.toJSONString(resultMap));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
                // The comparison ignores case. A missing "ecuid" key turns into the text "null"
                // through String.valueOf, so it does not match a real device id.
                String ecuId = BaseApplication.getApStorageInfo().getCurrentDeviceId();
                if (ecuId.equalsIgnoreCase(String.valueOf(params.get(0).get("ecuid")))) {
                    //这里判断下uidList值的正确性
                    List<String> uidList = ParseUtils.parseStringList(String.valueOf(params.get(0).get("uidList")), "");
                    StringBuilder sb = new StringBuilder();
                    // Entries are joined with no separator, so ["AB12", "CD34"] becomes
                    // "AB12CD34". The ECU receives a single run of characters.
                    for (int i = 0; i < uidList.size(); i++) {
                        String uid = uidList.get(i);
                        sb.append(uid);
                    }
                    EcuApi ecuApi = new EcuApi();
                    int ret = ecuApi.setUidList(String.valueOf(sb));
                    // The integer reply from setUidList maps as follows: 0 gives Timeout, 2 gives
                    // EcuIdError, 1 gives Success, and any other value (for example -1) gives
                    // Failed.
                    if (ret == 0) {
                        status = StatusCode.Timeout;
                    } else if (2 == ret) {
                        status = StatusCode.EcuIdError;
                    } else {
                        status = 1 == ret ? StatusCode.Success : StatusCode.Failed;
                    }

                }
                resultMap.put("code", status.getCode());

                try {
                    Thread.sleep(200);
                    callback.onResult(JSON.toJSONString(resultMap));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Runs handleCommand on a new thread. Note the argument order: this method takes (type,
     * command), but handleCommand takes (command, type).
     */
    public static void sendCommand(String type, String command, ResultCallback<String> callback) {
        new Thread(() -> handleCommand(command, type, callback)).start();
    }


    /**
     * Submits the request's "data" text through EcuApi.submitCommandData and reports only a code.
     * Success needs a reply whose first map has Command_Id "57" and error "0".
     */
    public static void getCommand57Result(String command, ResultCallback<String> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> resultMap = new HashMap<>();
                // The starting Timeout is never sent from here, because every path below either
                // returns early or reassigns status.
                StatusCode status = StatusCode.Timeout;
                Map<String, Object> dataMap = new HashMap<>();
                List<Map<String, Object>> dataMapList = new ArrayList<>();
                Map<String, Object> reMap = new HashMap<>();
                List<Map<String, Object>> params = ParseUtils.parseObjectMapList(command);
                if (params == null || params.isEmpty()) {
                    status = StatusCode.ParamError;
                    resultMap.put("code", status.getCode());
                    try {
                        Thread.sleep(200);
                        callback.onResult(JSON.toJSONString(resultMap));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
                String ecuId = BaseApplication.getApStorageInfo().getCurrentDeviceId();
                if (ecuId.equalsIgnoreCase(String.valueOf(params.get(0).get("ecuid")))) {
                    EcuApi ecuApi = new EcuApi();
                    dataMapList = ecuApi.submitCommandData(String.valueOf(params.get(0).get("data")));
                    // Reply values are compared as text through String.valueOf, so a numeric 57 in
                    // the map also matches "57". A null, empty or mismatched reply counts as
                    // Failed.
                    if (dataMapList == null || dataMapList.isEmpty() || !"57".equals(String.valueOf(dataMapList.get(0).get("Command_Id")))) {
                        status = StatusCode.Failed;

                    } else if (!"0".equals(String.valueOf(dataMapList.get(0).get("error")))) {
                        // A non-zero error of "2" is reported as EcuIdError. Any other non-zero
                        // error, such as "1", is reported as Failed.
                        if ("2".equals(String.valueOf(dataMapList.get(0).get("error")))) {
                            status = StatusCode.EcuIdError;
                        } else {
                            status = StatusCode.Failed;
                        }
                    } else {
                        status = StatusCode.Success;
                    }

                } else {
                    status = StatusCode.EcuIdError;
                }

                resultMap.put("code", status.getCode());

                try {
                    Thread.sleep(200);
                    callback.onResult(JSON.toJSONString(resultMap));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 获取命令2的结果
     */
    public static void getCommand02Result(String command, ResultCallback<String> callback) {
        // Sends the request's "data" to the ECU as dongle command "02". The reply is then checked
        // twice, and only the second check writes resultCode.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> resultMap = new HashMap<>();
                StatusCode status = StatusCode.Timeout;
                Map<String, Object> dataMap = new HashMap<>();
                List<Map<String, Object>> dataMapList = new ArrayList<>();
                Map<String, Object> reMap = new HashMap<>();
                List<Map<String, Object>> params = ParseUtils.parseObjectMapList(command);
                // resultCode, not status, is what goes into the reply. Every branch below
                // reassigns it, so this Timeout value is only a default.
                String resultCode = status.getCode();
                if (params == null || params.isEmpty()) {
                    status = StatusCode.ParamError;
                    resultCode = status.getCode();
                } else {
                    String ecuId = BaseApplication.getApStorageInfo().getCurrentDeviceId();
                    if (ecuId.equalsIgnoreCase(String.valueOf(params.get(0).get("ecuid")))) {
                        EcuApi ecuApi = new EcuApi();
                        dataMapList = ecuApi.sendDongleCommand("02", String.valueOf(params.get(0).get("data")));
                        if (dataMapList == null || dataMapList.isEmpty()) {
                            status = StatusCode.Failed;
                        } else {
                            // This first check reads "00"/"0"/"01" from error, result and answer.
                            // It only sets status, and that status reaches the reply only when the
                            // second check below keeps it.
                            if ("00".equalsIgnoreCase(String.valueOf(dataMapList.get(0).get("error")))) {
                                if ("0".equalsIgnoreCase(String.valueOf(dataMapList.get(0).get("result")))) {
                                    status = StatusCode.Success;
                                } else {
                                    status = StatusCode.Failed;
                                }
                            } else {
                                if ("01".equalsIgnoreCase(String.valueOf(dataMapList.get(0).get("answer")))) {
                                    status = StatusCode.EcuIdError;
                                } else {
                                    status = StatusCode.Failed;
                                }
                            }

                        }
                        // This second check decides the reported code. With error "0" and command
                        // "02" it reports Success. With error "0" but another command, it reports
                        // whatever status the first check left. With error "2" it reports
                        // EcuIdError, and with any other error it reports Failed. For example, a
                        // reply with error "00" and result "0" ends as Failed.
                        if (dataMapList == null || dataMapList.isEmpty()) {
                            status = StatusCode.Failed;
                            resultCode = status.getCode();
                        } else {
                            // These comparisons use equals on the raw map value, so only a String
                            // "0" or "02" matches. An Integer 0 would fall to the Failed branch.
                            if ("0".equals(dataMapList.get(0).get("error"))) {
                                if ("02".equals(dataMapList.get(0).get("command"))) {
                                    status = StatusCode.Success;
                                }
                                resultCode = status.getCode();
                            } else {
                                if ("2".equals(dataMapList.get(0).get("error"))) {
                                    status = StatusCode.EcuIdError;
                                } else {
                                    status = StatusCode.Failed;
                                }
                                resultCode = status.getCode();
                            }
                        }

                    } else {
                        status = StatusCode.EcuIdError;
                        resultCode = status.getCode();
                    }
                }
                resultMap.put("code", resultCode);
                try {
                    Thread.sleep(200);
                    callback.onResult(JSON.toJSONString(resultMap));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Asks the ECU for command 52 data and returns the whole first reply map as "data" on success.
     * If the ecuid matches but the reply is null or empty, the reply keeps the Timeout code and an
     * empty "data".
     */
    public static void getCommand52Data(String command, ResultCallback<String> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> resultMap = new HashMap<>();
                String resultCode = StatusCode.Timeout.getCode();
                Map<String, Object> dataMap = new HashMap<>();
                List<Map<String, Object>> dataMapList = new ArrayList<>();
                Map<String, Object> reMap = new HashMap<>();
                List<Map<String, Object>> params = ParseUtils.parseObjectMapList(command);
                StatusCode status = null;
                if (params == null || params.isEmpty()) {
                    status = StatusCode.ParamError;
                    resultCode = status.getCode();
                } else {
                    String ecuId = BaseApplication.getApStorageInfo().getCurrentDeviceId();
                    if (ecuId.equalsIgnoreCase(String.valueOf(params.get(0).get("ecuid")))) {
                        EcuApi ecuApi = new EcuApi();
                        HashMap<String, Object> paramData = new HashMap<>();
                        // The request map is built here rather than taken from the caller: APS
                        // "ASK", VERSION "1.1", Command_Id "52", Command "2", and ECUID from
                        // storage. The stored ECUID matches the request's ecuid except possibly in
                        // letter case.
                        paramData.put("APS", "ASK");
                        paramData.put("VERSION", "1.1");
                        paramData.put("Command_Id", "52");
                        paramData.put("Command", "2");
                        paramData.put("ECUID", BaseApplication.getApStorageInfo().getCurrentDeviceId());
                        dataMapList = ecuApi.sendAskCommand(paramData);
                        // The empty branch is deliberate. A null or empty reply leaves resultCode
                        // at Timeout.
                        if (dataMapList == null || dataMapList.isEmpty()) {
                        } else if ("0".equals(String.valueOf(dataMapList.get(0).get("error")))) {
                            //命令执行成功
                            if ("2".equals(String.valueOf(dataMapList.get(0).get("Command")))) {
                                resultCode = StatusCode.Success.getCode();
                                dataMap = dataMapList.get(0);
                            } else {
                                status = StatusCode.Failed;
                                resultCode = status.getCode();
                            }
                        } else {
                            if ("2".equals(String.valueOf(dataMapList.get(0).get("error")))) {
                                status = StatusCode.EcuIdError;
                            } else {
                                status = StatusCode.Failed;
                            }
                            resultCode = status.getCode();
                        }
                    } else {
                        status = StatusCode.EcuIdError;
                        resultCode = status.getCode();
                    }
                }
                resultMap.put("code", resultCode);
                // "data" is always present in the reply. It is an empty map unless the success
                // path replaced it.
                resultMap.put("data", dataMap);
                try {
                    Thread.sleep(200);
                    callback.onResult(JSON.toJSONString(resultMap));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Reports the Wi-Fi network the ECU is connected to. A null reply from getConnectedWifi keeps
     * the Timeout code. Any non-null reply, even an empty one, counts as Success.
     */
    public static void getWifiInfo(String command, ResultCallback<String> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> resultMap = new HashMap<>();
                new HashMap<>();
                String resultCode = StatusCode.Timeout.getCode();
                Map<String, Object> dataMap = new HashMap<>();
                List<Map<String, Object>> dataMapList = new ArrayList<>();
                List<Map<String, Object>> params = ParseUtils.parseObjectMapList(command);
                if (params == null || params.isEmpty()) {
                    StatusCode status = StatusCode.ParamError;
                    resultCode = status.getCode();
                } else {
                    String ecuId = BaseApplication.getApStorageInfo().getCurrentDeviceId();
                    if (ecuId.equalsIgnoreCase(String.valueOf(params.get(0).get("ecuid")))) {
                        EcuApi ecuApi = new EcuApi();
                        Map<String, Object> wifiInfo = ecuApi.getConnectedWifi();
                        if (wifiInfo != null) {
                            resultCode = StatusCode.Success.getCode();
                            // An empty wifi map still gives Success, with empty "data". The
                            // "level" value is reported under "rssi", formatted by
                            // toPlainNumberStringOr with "0" as the fallback. The ssid and mac
                            // values are copied as they are.
                            if (!wifiInfo.isEmpty()) {
                                dataMap.put("ssid", wifiInfo.get("ssid"));
                                dataMap.put("rssi", ParseUtils.toPlainNumberStringOr(wifiInfo.get("level"), "0"));
                                dataMap.put("mac", wifiInfo.get("mac"));
                            }
                        }
                    } else {
                        StatusCode status = StatusCode.EcuIdError;
                        resultCode = status.getCode();
                    }
                }
                resultMap.put("code", resultCode);
                resultMap.put("data", dataMap);
                try {
                    Thread.sleep(200);
                    callback.onResult(JSON.toJSONString(resultMap));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Reads general ECU information. This method takes no request text, so there is no ecuid
     * check: whatever ECU answers is reported.
     */
    public static void getEcuInfo(ResultCallback<String> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> resultMap = new HashMap<>();
                new HashMap<>();
                StatusCode status = StatusCode.Timeout;
                String resultCode = status.getCode();
                Map<String, Object> dataMap = new HashMap<>();
                Map<String, Object> ecuInfo = new HashMap<>();
                EcuApi ecuApi = new EcuApi();
                ecuInfo = ecuApi.getEcuInfo();
                // A null or empty info map leaves the Timeout code and empty "data".
                if (ecuInfo == null || ecuInfo.isEmpty()) {


                } else {
                    // Without "aipResultCode" the reply stays Timeout and "data" is not filled,
                    // even if other fields are present.
                    if (ecuInfo.get("aipResultCode") == null) {
                        resultCode = StatusCode.Timeout.getCode();
                    } else {
                        // Here the reported "code" is the ECU's own aipResultCode, formatted by
                        // toPlainNumberStringOr with "2" as the fallback, and not a StatusCode
                        // lookup.
                        resultCode = ParseUtils.toPlainNumberStringOr(ecuInfo.get("aipResultCode"), "2");
                        // Numeric fields go through toPlainNumberStringOr, each with its own
                        // fallback: twelve zeros for ecuid, "0" for the counts and energy values,
                        // and "" for the model. The reply keys differ from the ECU keys, for
                        // example inverter_number becomes inverterTotalCount.
                        dataMap.put("ecuid", ParseUtils.toPlainNumberStringOr(ecuInfo.get("ecu_id"), "000000000000"));
                        dataMap.put("inverterOnlineCount", ParseUtils.toPlainNumberStringOr(ecuInfo.get("inverter_number_online"), "0"));
                        dataMap.put("ecuMode", ParseUtils.toPlainNumberStringOr(ecuInfo.get("ecu_model"), ""));
                        dataMap.put("inverterTotalCount", ParseUtils.toPlainNumberStringOr(ecuInfo.get("inverter_number"), "0"));
                        dataMap.put("currentDayEnergy", ParseUtils.toPlainNumberStringOr(ecuInfo.get("current_day_energy"), "0"));
                        dataMap.put("systemPower", ParseUtils.toPlainNumberStringOr(ecuInfo.get("last_system_power"), "0"));
                        dataMap.put("liftTimeEnergy", ParseUtils.toPlainNumberStringOr(ecuInfo.get("lift_time_energy"), "0"));
                        // String.valueOf turns a missing software_version into the text "null"
                        // rather than leaving the field out. ecuSegment comes from
                        // EcuUtils.detectModel(), not from the ECU reply.
                        dataMap.put("version", String.valueOf(ecuInfo.get("software_version")));
                        dataMap.put("ecuSegment", String.valueOf(EcuUtils.detectModel()));
                    }

                }
                resultMap.put("code", resultCode);
                resultMap.put("data", dataMap);
                try {
                    Thread.sleep(200);
                    callback.onResult(JSON.toJSONString(resultMap));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //通过索引值查询状态
    public static void getStatusByIndex(String type, ResultCallback<String> callback) {
        // Runs queryStatusByIndex on a new thread. That method answers with a raw status string,
        // not the JSON map the other methods send.
        new Thread(() -> queryStatusByIndex(type, callback)).start();
    }


    //获取列表
    public static void getMatchedInverters(String command, ResultCallback<String> callback) {
        // Reports the inverter matching result, taken from the match_status of the first entry
        // returned by getMatchedResult. A null or empty result list keeps the Timeout code with an
        // empty "data" list.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> resultMap = new HashMap<>();
                new ArrayList<>();
                String resultCode = StatusCode.Timeout.getCode();
                List<Map<String, Object>> dataMap = new ArrayList<>();
                List<Map<String, Object>> matchList = new ArrayList<>();
                List<Map<String, Object>> params = ParseUtils.parseObjectMapList(command);
                if (params == null || params.isEmpty()) {
                    StatusCode status = StatusCode.ParamError;
                    resultCode = status.getCode();
                } else {
                    String ecuId = BaseApplication.getApStorageInfo().getCurrentDeviceId();
                    if (ecuId.equalsIgnoreCase(String.valueOf(params.get(0).get("ecuid")))) {
                        EcuApi ecuApi = new EcuApi();
                        matchList = ecuApi.getMatchResult();
                        if (matchList == null || matchList.isEmpty()) {

                        } else {
                            // A missing or unformattable match_status falls back to "-1", which is
                            // then handled as Failed by the final branch below.
                            int error = Integer.parseInt(ParseUtils.toPlainNumberStringOr(matchList.get(0).get("match_status"), "-1"));

                            // match_status 0 gives Success with the whole list as "data". A value
                            // of 1 gives EcuIdError. A value of 2 also gives Success, but "data"
                            // stays an empty list. For example, match_status 2 with three entries
                            // returns code Success and data [].
                            if (error == 0) {
                                resultCode = StatusCode.Success.getCode();
                                // The entries pass through CommUtils.deepCopyList before being
                                // added, and every entry of matchList is included, not only the
                                // first.
                                dataMap.addAll(CommUtils.deepCopyList(matchList));
                            } else if (error == 1) {
                                StatusCode status = StatusCode.EcuIdError;
                                resultCode = status.getCode();

                            } else if (error == 2) {
                                StatusCode status = StatusCode.Success;
                                resultCode = status.getCode();
                            } else {
                                StatusCode status = StatusCode.Failed;
                                resultCode = status.getCode();
                            }

                        }

                    } else {
                        StatusCode status = StatusCode.EcuIdError;
                        resultCode = status.getCode();
                    }
                }
                resultMap.put("code", resultCode);
                resultMap.put("data", dataMap);
                try {
                    Thread.sleep(200);
                    callback.onResult(JSON.toJSONString(resultMap));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends answer command "01" with an empty parameter map and, on success, returns the first
     * reply map as "data".
     */
    public static void getCommand01Data(String command, ResultCallback<String> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> resultMap = new HashMap<>();
                String resultCode = StatusCode.Timeout.getCode();
                Map<String, Object> dataMap = new HashMap<>();
                List<Map<String, Object>> dataMapList = new ArrayList<>();
                Map<String, Object> reMap = new HashMap<>();
                List<Map<String, Object>> params = ParseUtils.parseObjectMapList(command);
                StatusCode status = null;
                if (params == null || params.isEmpty()) {
                    status = StatusCode.ParamError;
                    resultCode = status.getCode();
                } else {
                    String ecuId = BaseApplication.getApStorageInfo().getCurrentDeviceId();
                    if (ecuId.equalsIgnoreCase(String.valueOf(params.get(0).get("ecuid")))) {
                        // This local variable shadows the method parameter. The parameter was
                        // already parsed into params above, so the request text is not affected.
                        String command = "01";
                        EcuApi ecuApi = new EcuApi();
                        dataMapList = ecuApi.sendAnswerCommand(command, new HashMap<>());
                        if (dataMapList == null || dataMapList.isEmpty()) {
                            status = StatusCode.Failed;
                            resultCode = status.getCode();
                        } else {
                            // These checks use equals on the raw map value. When answer is "00"
                            // but Command is not "01", neither status nor resultCode is set, so
                            // the reply carries Timeout with empty "data".
                            if ("00".equals(dataMapList.get(0).get("answer"))) {
                                if ("01".equals(dataMapList.get(0).get("Command"))) {
                                    dataMap = dataMapList.get(0);
                                    status = StatusCode.Success;
                                    resultCode = status.getCode();
                                }

                            } else {
                                // An answer of "01" means EcuIdError. Any other non-"00" answer is
                                // reported as Failed.
                                if ("01".equals(dataMapList.get(0).get("answer"))) {
                                    status = StatusCode.EcuIdError;
                                } else {
                                    status = StatusCode.Failed;
                                }
                                resultCode = status.getCode();
                            }
                        }
                    } else {
                        status = StatusCode.EcuIdError;
                        resultCode = status.getCode();
                    }
                }

                resultMap.put("code", resultCode);
                resultMap.put("data", dataMap);
                try {
                    Thread.sleep(200);
                    callback.onResult(JSON.toJSONString(resultMap));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Reads meter information through meter command "01". The reply is a single map whose
     * "meterInfo" text is parsed into a list of maps.
     */
    public static void getMeterInfo(String command, ResultCallback<String> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> resultMap = new HashMap<>();
                StatusCode status = StatusCode.Timeout;
                Map<String, Object> dataMap = new HashMap<>();
                List<Map<String, Object>> dataMapList = new ArrayList<>();
                Map<String, Object> reMap = new HashMap<>();
                List<Map<String, Object>> params = ParseUtils.parseObjectMapList(command);
                // This early return still includes an empty "data" map, unlike the early returns
                // in checkUidList and getCommand57Result.
                if (params == null || params.isEmpty()) {
                    status = StatusCode.ParamError;
                    resultMap.put("code", status.getCode());
                    resultMap.put("data", dataMap);
                    try {
                        Thread.sleep(200);
                        callback.onResult(JSON.toJSONString(resultMap));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
                String ecuId = BaseApplication.getApStorageInfo().getCurrentDeviceId();
                if (ecuId.equalsIgnoreCase(String.valueOf(params.get(0).get("ecuid")))) {
                    String command = "01";
                    EcuApi ecuApi = new EcuApi();
                    reMap = ecuApi.sendMeterCommand(command, new HashMap<>());
                    if (reMap == null || reMap.isEmpty()) {
                        status = StatusCode.Failed;
                    } else {
                        if ("00".equalsIgnoreCase(String.valueOf(reMap.get("answer")))) {
                            // Only the first meter map is returned. An empty list sets "data" to
                            // null, but the code is still Success.
                            dataMapList = ParseUtils.parseObjectMapList(String.valueOf(reMap.get("meterInfo")));
                            if (dataMapList.size() != 0) {
                                dataMap = dataMapList.get(0);
                            } else {
                                dataMap = null;
                            }

                            status = StatusCode.Success;
                        } else {
                            if ("01".equalsIgnoreCase(String.valueOf(reMap.get("answer")))) {
                                status = StatusCode.EcuIdError;
                            } else {
                                status = StatusCode.Failed;
                            }
                        }
                    }
                } else {
                    status = StatusCode.EcuIdError;
                }
                resultMap.put("code", status.getCode());
                resultMap.put("data", dataMap);
                try {
                    Thread.sleep(200);
                    callback.onResult(JSON.toJSONString(resultMap));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Reads network status, which is index 2 of EcuApi.getStatus. The raw status text is returned
     * as "data.status".
     */
    public static void getNetworkStatus(String command, ResultCallback<String> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> resultMap = new HashMap<>();
                String resultCode = StatusCode.Timeout.getCode();
                Map<String, Object> dataMap = new HashMap<>();
                List<Map<String, Object>> dataMapList = new ArrayList<>();
                Map<String, Object> reMap = new HashMap<>();
                List<Map<String, Object>> params = ParseUtils.parseObjectMapList(command);
                StatusCode status = null;
                if (params == null || params.isEmpty()) {
                    status = StatusCode.ParamError;
                    resultCode = status.getCode();
                } else {
                    String ecuId = BaseApplication.getApStorageInfo().getCurrentDeviceId();
                    if (ecuId.equalsIgnoreCase(String.valueOf(params.get(0).get("ecuid")))) {
                        EcuApi ecuApi = new EcuApi();
                        String dataString = ecuApi.getStatus(2);
                        // A null or empty status string leaves the Timeout code.
                        if (dataString == null || dataString.isEmpty()) {
                        } else {
                            if (!dataString.isEmpty()) {
                                // The status text is run through toPlainNumberStringOr with "-1"
                                // as the fallback. A result of "-1" means Failed, whether the ECU
                                // sent -1 or the text fell back. Any other result reports Success
                                // with the original text, not the formatted one.
                                if ("-1".equalsIgnoreCase(ParseUtils.toPlainNumberStringOr(dataString, "-1"))) {
                                    status = StatusCode.Failed;
                                    resultCode = status.getCode();
                                } else {
                                    resultCode = StatusCode.Success.getCode();
                                    dataMap.put("status", dataString);
                                }
                            } else {
                                status = StatusCode.EcuIdError;
                                resultCode = status.getCode();
                            }
                        }
                    } else {
                        status = StatusCode.EcuIdError;
                        resultCode = status.getCode();
                    }
                }
                resultMap.put("code", resultCode);
                resultMap.put("data", dataMap);
                try {
                    Thread.sleep(200);
                    callback.onResult(JSON.toJSONString(resultMap));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //获取列表
    public static void getApList(String command, ResultCallback<String> callback) {
        // Scans for Wi-Fi access points. A null scan keeps the Timeout code. Any non-null scan
        // counts as Success, and an empty scan returns an empty apList.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> resultMap = new HashMap<>();
                new ArrayList<>();
                String resultCode = StatusCode.Timeout.getCode();
                Map<String, Object> dataMap = new HashMap<>();
                List<Map<String, Object>> dataMapList = new ArrayList<>();
                List<Map<String, Object>> apList = new ArrayList<>();
                List<Map<String, Object>> params = ParseUtils.parseObjectMapList(command);
                if (params == null || params.isEmpty()) {
                    StatusCode status = StatusCode.ParamError;
                    resultCode = status.getCode();
                } else {
                    String ecuId = BaseApplication.getApStorageInfo().getCurrentDeviceId();
                    if (ecuId.equalsIgnoreCase(String.valueOf(params.get(0).get("ecuid")))) {
                        EcuApi ecuApi = new EcuApi();
                        dataMapList = ecuApi.scanApList();
                        if (dataMapList == null) {

                        } else {
                            resultCode = StatusCode.Success.getCode();
                            Map<String, Object> apMap;
                            // Each scan entry is renamed for the reply: encrymode becomes "ecn"
                            // and level becomes "rssi", both with a "0" fallback. ssid and mac are
                            // turned into text, so missing values appear as "null".
                            for (Map<String, Object> data : dataMapList) {
                                apMap = new HashMap<>();
                                apMap.put("ecn", ParseUtils.toPlainNumberStringOr(data.get("encrymode"), "0"));
                                apMap.put("ssid", String.valueOf(data.get("ssid")));
                                apMap.put("rssi", ParseUtils.toPlainNumberStringOr(data.get("level"), "0"));
                                apMap.put("mac", String.valueOf(data.get("mac")));
                                apList.add(apMap);
                            }
                            dataMap.put("apList", apList);
                        }
                    } else {
                        StatusCode status = StatusCode.EcuIdError;
                        resultCode = status.getCode();
                    }
                }
                resultMap.put("code", resultCode);
                resultMap.put("data", dataMap);
                try {
                    Thread.sleep(200);
                    callback.onResult(JSON.toJSONString(resultMap));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Reports inverters that have joined the ECU network, plus a progress value. A null list keeps
     * the Timeout code.
     */
    public static void getInverterListWithProgress(String command, ResultCallback<String> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> resultMap = new HashMap<>();
                new ArrayList<>();
                String resultCode = StatusCode.Timeout.getCode();
                Map<String, Object> dataMap = new HashMap<>();
                List<Map<String, Object>> dataMapList = new ArrayList<>();
                List<Map<String, Object>> inverters = new ArrayList<>();
                List<Map<String, Object>> params = ParseUtils.parseObjectMapList(command);
                if (params == null || params.isEmpty()) {
                    StatusCode status = StatusCode.ParamError;
                    resultCode = status.getCode();
                } else {
                    String ecuId = BaseApplication.getApStorageInfo().getCurrentDeviceId();
                    if (ecuId.equalsIgnoreCase(String.valueOf(params.get(0).get("ecuid")))) {
                        EcuApi ecuApi = new EcuApi();
                        inverters = ecuApi.getNetworkingInverters();
                        if (inverters == null) {

                        } else {
                            // An empty list counts as Success, with an empty inverterList and
                            // progress "0".
                            if (inverters.isEmpty()) {
                                resultCode = StatusCode.Success.getCode();
                                dataMap.put("inverterList", dataMapList);
                                dataMap.put("progress", "0");
                            } else {
                                // A first entry whose uid equals "error_ecuid", ignoring case,
                                // marks an ecuid mismatch reported by the ECU itself. It gives
                                // EcuIdError, and the list is not returned.
                                if ("error_ecuid".equalsIgnoreCase(String.valueOf(inverters.get(0).get("uid")))) {
                                    StatusCode status = StatusCode.EcuIdError;
                                    resultCode = status.getCode();
                                } else {
                                    resultCode = StatusCode.Success.getCode();
                                    Map<String, Object> inMap;
                                    for (Map<String, Object> data : inverters) {
                                        inMap = new HashMap<>();
                                        inMap.put("shortAddr", String.valueOf(data.get("short_address")));
                                        inMap.put("uid", String.valueOf(data.get("uid")));
                                        dataMapList.add(inMap);
                                    }
                                    dataMap.put("inverterList", dataMapList);
                                    // Progress is read from the first entry only. A missing value
                                    // becomes the text "null".
                                    dataMap.put("progress", String.valueOf(inverters.get(0).get("network_progress")));
                                }

                            }
                        }
                    } else {
                        StatusCode status = StatusCode.EcuIdError;
                        resultCode = status.getCode();
                    }
                }
                resultMap.put("code", resultCode);
                resultMap.put("data", dataMap);
                try {
                    Thread.sleep(200);
                    callback.onResult(JSON.toJSONString(resultMap));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Reports each inverter's uid with its signal level. A null list keeps the Timeout code, and
     * an empty list gives Success with an empty inverterList.
     */
    public static void getInverterList(String command, ResultCallback<String> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> resultMap = new HashMap<>();
                new ArrayList<>();
                String resultCode = StatusCode.Timeout.getCode();
                Map<String, Object> dataMap = new HashMap<>();
                List<Map<String, Object>> dataMapList = new ArrayList<>();
                List<Map<String, Object>> inverterSignals = new ArrayList<>();
                List<Map<String, Object>> params = ParseUtils.parseObjectMapList(command);
                if (params == null || params.isEmpty()) {
                    StatusCode status = StatusCode.ParamError;
                    resultCode = status.getCode();
                } else {
                    String ecuId = BaseApplication.getApStorageInfo().getCurrentDeviceId();
                    if (ecuId.equalsIgnoreCase(String.valueOf(params.get(0).get("ecuid")))) {
                        EcuApi ecuApi = new EcuApi();
                        inverterSignals = ecuApi.getInverterSignals();
                        if (inverterSignals == null) {

                        } else {
                            if (inverterSignals.isEmpty()) {
                                resultCode = StatusCode.Success.getCode();
                                dataMap.put("inverterList", dataMapList);
                            } else {
                                // As in getInverterListWithProgress, a first uid of "error_ecuid"
                                // turns the whole answer into EcuIdError with no list.
                                if ("error_ecuid".equalsIgnoreCase(String.valueOf(inverterSignals.get(0).get("uid")))) {
                                    StatusCode status = StatusCode.EcuIdError;
                                    resultCode = status.getCode();
                                } else {
                                    resultCode = StatusCode.Success.getCode();
                                    Map<String, Object> inMap;
                                    for (Map<String, Object> data : inverterSignals) {
                                        inMap = new HashMap<>();
                                        // "level" is formatted by toPlainNumberStringOr with "0"
                                        // as the fallback. The uid is copied as text.
                                        inMap.put("level", ParseUtils.toPlainNumberStringOr(data.get("level"), "0"));
                                        inMap.put("uid", String.valueOf(data.get("uid")));
                                        dataMapList.add(inMap);
                                    }
                                    dataMap.put("inverterList", dataMapList);
                                }
                            }
                        }
                    } else {
                        StatusCode status = StatusCode.EcuIdError;
                        resultCode = status.getCode();
                    }
                }
                resultMap.put("code", resultCode);
                resultMap.put("data", dataMap);
                try {
                    Thread.sleep(200);
                    callback.onResult(JSON.toJSONString(resultMap));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Reads the UID string stored on the ECU and cuts it into 12-character UIDs. The status starts
     * as EcuIdError, and that code is also what a null or empty read reports.
     */
    public static void getUidList(String command, ResultCallback<String> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> resultMap = new HashMap<>();
                StatusCode status = StatusCode.EcuIdError;
                String resultCode = status.getCode();
                Map<String, Object> dataMap = new HashMap<>();
                String dataList = "";
                List<Map<String, Object>> params = ParseUtils.parseObjectMapList(command);
                if (params == null || params.isEmpty()) {
                    status = StatusCode.ParamError;
                    resultCode = status.getCode();
                } else {
                    String ecuId = BaseApplication.getApStorageInfo().getCurrentDeviceId();
                    if (ecuId.equalsIgnoreCase(String.valueOf(params.get(0).get("ecuid")))) {
                        EcuApi ecuApi = new EcuApi();
                        dataList = ecuApi.readUidString();
                        if (dataList == null || dataList.isEmpty()) {
                        } else {
                            // The literal reply "fail", ignoring case, is reported as Timeout.
                            if ("fail".equalsIgnoreCase(dataList)) {
                                status = StatusCode.Timeout;
                                resultCode = status.getCode();
                            } else {
                                resultCode = StatusCode.Success.getCode();
                                List<String> uidList = new ArrayList<>();
                                // Cutting starts at offset 12, so the first 12 characters are
                                // never returned, and a trailing partial chunk is dropped. For
                                // example, a 40-character string gives 40 / 12 = 3, so j runs over
                                // 1 and 2 and returns characters 12 to 23 and 24 to 35. Any string
                                // shorter than 24 characters gives an empty list.
                                for (int j = 1; j < (dataList.length() / 12); j++) {
                                    uidList.add(dataList.substring(j * 12, j * 12 + 12));
                                }
                                dataMap.put("uidList", uidList);
                            }

                        }
                    } else {
                        resultCode = status.getCode();
                    }
                }
                resultMap.put("code", resultCode);
                resultMap.put("data", dataMap);
                try {
                    Thread.sleep(200);
                    callback.onResult(JSON.toJSONString(resultMap));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends command 57 to the ECU and, on success, returns the first reply map as "data". The
     * route depends on how the app is connected to the ECU.
     */
    public static void sendCommand57(String command, ResultCallback<String> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> resultMap = new HashMap<>();
                StatusCode status = StatusCode.Timeout;
                Map<String, Object> dataMap = new HashMap<>();
                List<Map<String, Object>> dataMapList = new ArrayList<>();
                Map<String, Object> reMap = new HashMap<>();

                List<Map<String, Object>> params = ParseUtils.parseObjectMapList(command);
                if (params == null || params.isEmpty()) {
                    status = StatusCode.ParamError;
                } else {
                    String ecuId = BaseApplication.getApStorageInfo().getCurrentDeviceId();
                    if (ecuId.equalsIgnoreCase(String.valueOf(params.get(0).get("ecuid")))) {
                        // The request JSON is built by string concatenation, with the request's
                        // ecuid inserted exactly as received.
                        String data = "{\"APS\":\"ASK\",\"VERSION\":\"1.1\",\"ECUID\":\"" + params.get(0).get("ecuid") + "\",\"Command_Id\":\"57\"}";
                        EcuApi ecuApi = new EcuApi();
                        // In DONGLE mode the request goes out as dongle command "01", and the
                        // reply must echo "command" "01". Otherwise it goes through
                        // queryCommandData, and the reply must carry Command_Id "57". In both
                        // routes an error of "2" means EcuIdError.
                        if ("DONGLE".equals(BaseApplication.getApStorageInfo().getConnectToEcuType())) {
                            dataMapList = ecuApi.sendDongleCommand("01", data);
                            if (dataMapList == null || dataMapList.isEmpty() || !"01".equals(String.valueOf(dataMapList.get(0).get("command")))) {
                                status = StatusCode.Failed;

                            } else if (!"0".equals(String.valueOf(dataMapList.get(0).get("error")))) {
                                if ("2".equals(String.valueOf(dataMapList.get(0).get("error")))) {
                                    status = StatusCode.EcuIdError;
                                } else {
                                    status = StatusCode.Failed;
                                }
                            } else {
                                dataMap = dataMapList.get(0);
                                status = StatusCode.Success;
                            }
                        } else {
                            dataMapList = ecuApi.queryCommandData(data);
                            if (dataMapList == null || dataMapList.isEmpty() || !"57".equals(String.valueOf(dataMapList.get(0).get("Command_Id")))) {
                                status = StatusCode.Failed;

                            } else if (!"0".equals(String.valueOf(dataMapList.get(0).get("error")))) {
                                if ("2".equals(String.valueOf(dataMapList.get(0).get("error")))) {
                                    status = StatusCode.EcuIdError;
                                } else {
                                    status = StatusCode.Failed;
                                }
                            } else {
                                dataMap = dataMapList.get(0);
                                status = StatusCode.Success;
                            }
                        }

                    } else {
                        status = StatusCode.EcuIdError;
                    }
                }

                resultMap.put("code", status.getCode());
                resultMap.put("data", dataMap);
                try {
                    Thread.sleep(200);
                    callback.onResult(JSON.toJSONString(resultMap));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends dongle command "01" with an empty payload and, on success, returns the first reply map
     * as "data".
     */
    public static void getDeviceInfo(String command, ResultCallback<String> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> resultMap = new HashMap<>();
                String resultCode = StatusCode.Timeout.getCode();
                Map<String, Object> dataMap = new HashMap<>();
                List<Map<String, Object>> dataMapList = new ArrayList<>();
                Map<String, Object> reMap = new HashMap<>();
                List<Map<String, Object>> params = ParseUtils.parseObjectMapList(command);
                StatusCode status = null;
                if (params == null || params.isEmpty()) {
                    status = StatusCode.ParamError;
                    resultCode = status.getCode();
                } else {
                    String ecuId = BaseApplication.getApStorageInfo().getCurrentDeviceId();
                    if (ecuId.equalsIgnoreCase(String.valueOf(params.get(0).get("ecuid")))) {
                        String command = "01";
                        EcuApi ecuApi = new EcuApi();
                        dataMapList = ecuApi.sendDongleCommand(command, "");
                        if (dataMapList == null || dataMapList.isEmpty()) {
                            status = StatusCode.Failed;
                            resultCode = status.getCode();
                        } else {
                            // These checks use equals on the raw map value. An error of "0" with a
                            // command other than "01" sets nothing, so the reply carries Timeout
                            // with empty "data".
                            if ("0".equals(dataMapList.get(0).get("error"))) {
                                if ("01".equals(dataMapList.get(0).get("command"))) {
                                    dataMap = dataMapList.get(0);
                                    status = StatusCode.Success;
                                    resultCode = status.getCode();
                                }
                            } else {
                                if ("2".equals(dataMapList.get(0).get("error"))) {
                                    status = StatusCode.EcuIdError;
                                } else {
                                    status = StatusCode.Failed;
                                }
                                resultCode = status.getCode();
                            }
                        }
                    } else {
                        status = StatusCode.EcuIdError;
                        resultCode = status.getCode();
                    }
                }
                resultMap.put("code", resultCode);
                resultMap.put("data", dataMap);
                try {
                    Thread.sleep(200);
                    callback.onResult(JSON.toJSONString(resultMap));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Builds readable warning lists for the ECU and its inverters. Entry 0 of getWarningInfo's
     * list is a summary holding result, ecuWarningInfo, ecuWarningId and inverterWarningIdNum.
     * Entries 1 to n each describe one inverter.
     */
    public static void getWarningList(String command, ResultCallback<String> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> resultMap = new HashMap<>();
                new ArrayList<>();
                String resultCode = StatusCode.Timeout.getCode();
                Map<String, Object> dataMap = new HashMap<>();
                List<Map<String, Object>> dataMapList = new ArrayList<>();
                Map<String, Object> ecuMap = new HashMap<>();
                List<Map<String, Object>> inverterList = new ArrayList<>();
                List<Map<String, Object>> ecuList = new ArrayList<>();
                List<Map<String, Object>> params = ParseUtils.parseObjectMapList(command);
                StatusCode status = null;
                if (params == null || params.isEmpty()) {
                    status = StatusCode.ParamError;
                    resultCode = status.getCode();
                } else {
                    String ecuId = BaseApplication.getApStorageInfo().getCurrentDeviceId();
                    if (ecuId.equalsIgnoreCase(String.valueOf(params.get(0).get("ecuid")))) {
                        EcuApi ecuApi = new EcuApi();
                        dataMapList = ecuApi.getWarningInfo();
                        // A null or empty warning list is reported as Failed.
                        if (dataMapList == null || dataMapList.isEmpty()) {
                            status = StatusCode.Failed;
                            resultCode = status.getCode();
                        } else {
                            // Success is set first and then overwritten with EcuIdError unless the
                            // summary's result is exactly the String "1".
                            resultCode = StatusCode.Success.getCode();
                            if (!"1".equals(dataMapList.get(0).get("result"))) {
                                status = StatusCode.EcuIdError;
                                resultCode = status.getCode();
                            } else {
                                int ecuCount = 0;
                                double invertCount = 0;
                                // The inverter count is read as a double. The loop below runs k
                                // from 1 up to that count, so the list must hold at least count +
                                // 1 entries. For example, 2.0 reads entries 1 and 2, and 1.5 reads
                                // only entry 1.
                                invertCount = ParseUtils.parseDoubleSafe((String) dataMapList.get(0).get("inverterWarningIdNum"));
                                // ECU warnings are decoded only when ecuWarningInfo is not a
                                // string of twelve zeros. ecuCount is raised to 1 first, so entry
                                // numbering starts at 1.
                                if (!"000000000000".equals(dataMapList.get(0).get("ecuWarningInfo"))) {
                                    ecuCount = ecuCount + 1;
                                    //处理ECU告警信息
                                    for (int i = 0; i < 6; i++) {
                                        // Each pair is parsed in base 16. For example, "A0" gives
                                        // 160 and "00" gives 0, and a zero byte is skipped.
                                        int warningTemp = Integer.parseInt(((String) dataMapList.get(0).get("ecuWarningInfo")).substring(i * 2, i * 2 + 2), 16);
                                        if (warningTemp != 0) {
                                            // The binary text is padded to 8 characters with
                                            // ParseUtils.padString so that a character position
                                            // can be turned into a bit index.
                                            String binTemp = Integer.toBinaryString(warningTemp);
                                            binTemp = ParseUtils.padString(true, binTemp, 8);
                                            int preIndex = 0;
                                            while (preIndex < 8) {
                                                int index = 0;
                                                // Each '1' found from preIndex onward becomes index
                                                // 7 minus its position. When no '1' remains, indexOf
                                                // returns -1, the index becomes 8, and the loop
                                                // breaks. For 160 the text is "10100000", which
                                                // gives indexes 7 and 5.
                                                index = 7 - binTemp.indexOf("1", preIndex);
                                                if (index < 0 || index >= 8) break;
                                                preIndex = binTemp.indexOf("1", preIndex) + 1;
                                                // String resource names are built from the byte and
                                                // bit numbers. For example, byte 0, bit 7 gives
                                                // system_check_warning_0_7 and ecu_suggest_0_7.
                                                String item = "system_check_warning_" + i + "_" + index;
                                                String suggestItem = "ecu_suggest_" + i + "_" + index;
                                                try {
                                                    int resource = CommUtils.getResourceId(item, "string");
                                                    int suggestResource = CommUtils.getResourceId(suggestItem, "string");
                                                    // A bit yields an entry only when both resources
                                                    // exist (id > 0). Otherwise it is skipped silently,
                                                    // and exceptions from the lookup are printed and
                                                    // skipped too.
                                                    if (resource > 0 && suggestResource > 0) {
                                                        Map<String, Object> map = new HashMap<>();
                                                        map.put("name", BaseApplication.getInstance().getResources().getString(resource));
                                                        map.put("message", BaseApplication.getInstance().getResources().getString(suggestResource));
                                                        // "value" holds the running number of the entry, 1,
                                                        // 2, 3 and so on, not the bit itself.
                                                        map.put("value", ecuCount);
                                                        ecuList.add(map);
                                                        ecuCount++;
                                                    }
                                                } catch (Exception e) {
                                                    System.out.println(e.toString());
                                                }
                                            }
                                        }
                                    }
                                    // ecuCount above 1 means at least one entry was added. With
                                    // none, "ecu" is still put in the reply, but as an empty map.
                                    if (ecuCount > 1) {
                                        ecuMap.put("warningList", ecuList);
                                        ecuMap.put("ecuid", dataMapList.get(0).get("ecuWarningId"));
                                    }
                                    dataMap.put("ecu", ecuMap);
                                }

                                //处理微逆告警信息
                                if (invertCount > 0) {
                                    // Each inverter entry k is decoded with the same bit walk as
                                    // the ECU field above. Its numbering restarts at 1.
                                    for (int k = 1; k <= invertCount; k++) {
                                        Map<String, Object> inverterMap = new HashMap<>();
                                        List<Map<String, Object>> inverterWarningList = new ArrayList<>();
                                        int inverterWarningCount = 0;
                                        inverterWarningCount = inverterWarningCount + 1;
                                        for (int i = 0; i < 6; i++) {
                                            int warningTemp = Integer.parseInt(((String) dataMapList.get(k).get("inverterWarningInfo")).substring(i * 2, i * 2 + 2), 16);
                                            if (warningTemp != 0) {
                                                String binTemp = Integer.toBinaryString(warningTemp);
                                                binTemp = ParseUtils.padString(true, binTemp, 8);
                                                int preIndex = 0;
                                                while (preIndex < 8) {
                                                    int index = 0;
                                                    index = 7 - binTemp.indexOf("1", preIndex);
                                                    if (index < 0 || index >= 8) break;
                                                    preIndex = binTemp.indexOf("1", preIndex) + 1;
                                                    String item = "system_check_warning_" + i + "_" + index;
                                                    // Inverters use the same warning names as the ECU
                                                    // but the inverter_suggest_ prefix for suggestions.
                                                    String suggestItem = "inverter_suggest_" + i + "_" + index;
                                                    try {
                                                        int resource = CommUtils.getResourceId(item, "string");
                                                        int suggestResource = CommUtils.getResourceId(suggestItem, "string");
                                                        if (resource > 0 && suggestResource > 0) {
                                                            Map<String, Object> map = new HashMap<>();
                                                            map.put("name", BaseApplication.getInstance().getResources().getString(resource));
                                                            map.put("message", BaseApplication.getInstance().getResources().getString(suggestResource));
                                                            map.put("value", inverterWarningCount);
                                                            inverterWarningList.add(map);
                                                            inverterWarningCount++;
                                                        }
                                                    } catch (Exception e) {
                                                        System.out.println(e.toString());
                                                    }
                                                }
                                            }
                                        }
                                        // Unlike the ECU block, an inverter is always listed, even
                                        // when its warningList is empty.
                                        inverterMap.put("warningList", inverterWarningList);
                                        inverterMap.put("inverterId", dataMapList.get(k).get("inverterWarningId"));
                                        inverterList.add(inverterMap);
                                    }

                                }
                                // inverterList is present on every result "1" path. It may be
                                // empty when the count is 0 or below.
                                dataMap.put("inverterList", inverterList);
                            }
                        }
                    } else {
                        status = StatusCode.EcuIdError;
                        resultCode = status.getCode();
                    }
                }
                resultMap.put("code", resultCode);
                resultMap.put("data", dataMap);
                try {
                    Thread.sleep(200);
                    callback.onResult(JSON.toJSONString(resultMap));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * 通过索引值查询状态
     */
    private static void queryStatusByIndex(String type, ResultCallback<String> callback) {
        // Reads one status value by numeric index and passes the raw text to the callback, with no
        // JSON wrapping.
        EcuApi ecuApi = new EcuApi();
        // type must be decimal integer text. Otherwise parseInt throws on the worker thread and no
        // callback is made.
        String dataString = ecuApi.getStatus(Integer.parseInt(type));
        // A null status is reported as the text "-1".
        if (dataString == null) {
            dataString = "-1";
        }
        try {
            Thread.sleep(200);
            callback.onResult(dataString);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //获取数据
    private static void handleCommand(String command, String type, ResultCallback<String> callback) {
        // Type "01" sends an empty command "01" and skips request parsing checks entirely. Any
        // other type requires params with a matching ecuid and sends its "data" as command "02".
        Map<String, Object> resultMap = new HashMap<>();
        // resultCode starts as the empty string. A path that sets nothing reports "code" as "",
        // for example type "02" with error "0" but a command other than "02".
        String resultCode = "";
        Map<String, Object> dataMap = new HashMap<>();
        List<Map<String, Object>> dataMapList = new ArrayList<>();
        Map<String, Object> reMap = new HashMap<>();
        List<Map<String, Object>> params = ParseUtils.parseObjectMapList(command);
        StatusCode status = null;
        if (type.equals("01")) {
            EcuApi ecuApi = new EcuApi();
            dataMapList = ecuApi.sendCommandByType("01", "");
            if (dataMapList == null || dataMapList.isEmpty()) {
                status = StatusCode.Failed;
                resultCode = status.getCode();
            } else {
                // On error "0" this branch answers at once with "code" and "data" and returns. If
                // command is not "01", the code is "" and "data" is empty.
                if ("0".equals(dataMapList.get(0).get("error"))) {
                    if ("01".equals(dataMapList.get(0).get("command"))) {
                        dataMap = dataMapList.get(0);
                        resultCode = StatusCode.Success.getCode();
                    }

                    resultMap.put("code", resultCode);
                    resultMap.put("data", dataMap);
                    try {
                        Thread.sleep(200);
                        callback.onResult(JSON.toJSONString(resultMap));
                        // The return sits inside the try. If the sleep is interrupted, control
                        // falls through to the common send below, which writes the same code again
                        // and tries one more time.
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if ("2".equals(dataMapList.get(0).get("error"))) {
                        status = StatusCode.EcuIdError;
                    } else {
                        status = StatusCode.Failed;
                    }
                    resultCode = status.getCode();
                }
            }
        } else {
            if (params == null || params.isEmpty()) {
                status = StatusCode.ParamError;
                resultCode = status.getCode();
            } else {
                String ecuId = BaseApplication.getApStorageInfo().getCurrentDeviceId();
                if (ecuId.equalsIgnoreCase(String.valueOf(params.get(0).get("ecuid")))) {
                    EcuApi ecuApi = new EcuApi();
                    // These checks use equals on the raw map value, so only String values "0",
                    // "02" and "2" match.
                    dataMapList = ecuApi.sendCommandByType("02", String.valueOf(params.get(0).get("data")));
                    if (dataMapList == null || dataMapList.isEmpty()) {
                        status = StatusCode.Failed;
                        resultCode = status.getCode();
                    } else {
                        if ("0".equals(dataMapList.get(0).get("error"))) {
                            if ("02".equals(dataMapList.get(0).get("command"))) {
                                status = StatusCode.Success;
                                resultCode = status.getCode();
                            }
                        } else {
                            if ("2".equals(dataMapList.get(0).get("error"))) {
                                status = StatusCode.EcuIdError;
                            } else {
                                status = StatusCode.Failed;
                            }
                            resultCode = status.getCode();
                        }
                    }
                } else {
                    status = StatusCode.EcuIdError;
                    resultCode = status.getCode();
                }
            }
        }

        // The common path sends only "code", never "data", even for type "01" errors.
        resultMap.put("code", resultCode);

        try {
            Thread.sleep(200);
            callback.onResult(JSON.toJSONString(resultMap));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 修改密码
     */
    public static void changePassword(String command, ResultCallback<String> callback) {
        // Asks the ECU to change its password using the request's oldPassword and newPassword.
        // Missing values are sent as the text "null".
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> resultMap = new HashMap<>();
                StatusCode status = StatusCode.Timeout;
                String resultCode = status.getCode();
                Map<String, Object> dataMap = new HashMap<>();
                List<Map<String, Object>> params = ParseUtils.parseObjectMapList(command);
                if (params == null || params.isEmpty()) {
                    status = StatusCode.ParamError;
                    resultCode = status.getCode();
                } else {
                    String ecuId = BaseApplication.getApStorageInfo().getCurrentDeviceId();
                    if (ecuId.equalsIgnoreCase(String.valueOf(params.get(0).get("ecuid")))) {
                        EcuApi ecuApi = new EcuApi();
                        String dataString = ecuApi.changePassword(String.valueOf(params.get(0).get("oldPassword")), String.valueOf(params.get(0).get("newPassword")));
                        // A null or empty reply keeps the Timeout code.
                        if (dataString == null || dataString.isEmpty()) {
                        } else {
                            // The reply is mapped as "01" to EcuIdError, "02" to OldPasswordError
                            // and "00" to Success. Any other text leaves status at Timeout, and
                            // resultCode is then set from that status.
                            if ("01".equalsIgnoreCase(dataString)) {
                                status = StatusCode.EcuIdError;
                            } else if ("02".equalsIgnoreCase(dataString)) {
                                status = StatusCode.OldPasswordError;
                            } else if ("00".equalsIgnoreCase(dataString)) {
                                status = StatusCode.Success;
                            }
                            resultCode = status.getCode();
                        }
                    } else {
                        status = StatusCode.EcuIdError;
                        resultCode = status.getCode();
                    }
                }
                resultMap.put("code", resultCode);
                try {
                    Thread.sleep(200);
                    callback.onResult(JSON.toJSONString(resultMap));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Unlike the other handlers, this one matches the uppercase key "ECUID" and passes the whole
     * first request map to sendAskCommand as the request.
     */
    public static void getCommandResult1(String command, ResultCallback<String> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> resultMap = new HashMap<>();
                String resultCode = StatusCode.Timeout.getCode();
                Map<String, Object> dataMap = new HashMap<>();
                List<Map<String, Object>> dataMapList = new ArrayList<>();
                List<Map<String, Object>> params = ParseUtils.parseObjectMapList(command);
                StatusCode status = null;
                if (params == null || params.isEmpty()) {
                    status = StatusCode.ParamError;
                    resultCode = status.getCode();
                } else {
                    String ecuId = BaseApplication.getApStorageInfo().getCurrentDeviceId();
                    if (ecuId.equalsIgnoreCase(String.valueOf(params.get(0).get("ECUID")))) {
                        EcuApi ecuApi = new EcuApi();
                        dataMapList = ecuApi.sendAskCommand(params.get(0));
                        // A null or empty reply keeps the Timeout code.
                        if (dataMapList == null || dataMapList.isEmpty()) {

                        } else if ("0".equals(String.valueOf(dataMapList.get(0).get("error")))) {
                            //命令执行成功
                            if ("1".equals(String.valueOf(dataMapList.get(0).get("Command")))) {
                                status = StatusCode.Success;
                            } else {
                                status = StatusCode.Failed;
                            }
                            resultCode = status.getCode();
                        } else {
                            if ("2".equals(String.valueOf(dataMapList.get(0).get("error")))) {
                                status = StatusCode.EcuIdError;
                            } else {
                                status = StatusCode.Failed;
                            }
                            resultCode = status.getCode();
                        }
                    } else {
                        status = StatusCode.EcuIdError;
                        resultCode = status.getCode();
                    }
                }
                resultMap.put("code", resultCode);
                try {
                    Thread.sleep(200);
                    callback.onResult(JSON.toJSONString(resultMap));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 配置WIFI
     */
    public static void setWifiConfig(String command, ResultCallback<String> callback) {
        // Configures the ECU's Wi-Fi from the request's ecn, ssid and password. The ecn value is
        // first formatted by EcuApi.formatValue with width 2.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> resultMap = new HashMap<>();
                StatusCode status = StatusCode.Timeout;
                String resultCode = status.getCode();
                Map<String, Object> dataMap = new HashMap<>();
                List<Map<String, Object>> params = ParseUtils.parseObjectMapList(command);
                if (params == null || params.isEmpty()) {
                    status = StatusCode.ParamError;
                    resultCode = status.getCode();
                } else {
                    String ecuId = BaseApplication.getApStorageInfo().getCurrentDeviceId();
                    if (ecuId.equalsIgnoreCase(String.valueOf(params.get(0).get("ecuid")))) {
                        EcuApi ecuApi = new EcuApi();
                        String dataString = ecuApi.setWifi(EcuApi.formatValue(String.valueOf(params.get(0).get("ecn")), 2), String.valueOf(params.get(0).get("ssid")), String.valueOf(params.get(0).get("password")));
                        if (dataString == null || dataString.isEmpty()) {
                        } else {
                            // Reply "01" means EcuIdError and "00" means Success. Any other text,
                            // or an empty reply, keeps Timeout.
                            if ("01".equalsIgnoreCase(dataString)) {
                                status = StatusCode.EcuIdError;
                            } else if ("00".equalsIgnoreCase(dataString)) {
                                status = StatusCode.Success;
                            }
                            resultCode = status.getCode();
                        }
                    } else {
                        status = StatusCode.EcuIdError;
                        resultCode = status.getCode();
                    }
                }
                resultMap.put("code", resultCode);
                try {
                    Thread.sleep(200);
                    callback.onResult(JSON.toJSONString(resultMap));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * 同步时间
     */
    public static void setSystemTime(String command, ResultCallback<String> callback) {
        // Sends the phone's current time to the ECU through EcuApi.setWifi. It passes "00" as the
        // first argument, the request's ssid, and the timestamp in the third (password) position.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> resultMap = new HashMap<>();
                StatusCode status = StatusCode.Timeout;
                String resultCode = status.getCode();
                Map<String, Object> dataMap = new HashMap<>();
                List<Map<String, Object>> params = ParseUtils.parseObjectMapList(command);
                if (params == null || params.isEmpty()) {
                    status = StatusCode.ParamError;
                    resultCode = status.getCode();
                } else {
                    String ecuId = BaseApplication.getApStorageInfo().getCurrentDeviceId();
                    if (ecuId.equalsIgnoreCase(String.valueOf(params.get(0).get("ecuid")))) {
                        //按照yyyyMMddHHmmss格式化时间
                        Date date = new Date(System.currentTimeMillis());
                        // The time is formatted as 14 digits (year, month, day, hour, minute,
                        // second) in the device's default time zone. Locale.US keeps the digits
                        // ASCII.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                        String newDate = simpleDateFormat.format(date);
                        EcuApi ecuApi = new EcuApi();
                        String dataString = ecuApi.setWifi("00", String.valueOf(params.get(0).get("ssid")), newDate);
                        if (dataString == null || dataString.isEmpty()) {
                        } else {
                            // Same reply mapping as setWifiConfig: "01" gives EcuIdError, "00"
                            // gives Success, and anything else stays Timeout.
                            if ("01".equalsIgnoreCase(dataString)) {
                                status = StatusCode.EcuIdError;
                            } else if ("00".equalsIgnoreCase(dataString)) {
                                status = StatusCode.Success;
                            }
                            resultCode = status.getCode();
                        }
                    } else {
                        status = StatusCode.EcuIdError;
                        resultCode = status.getCode();
                    }
                }
                resultMap.put("code", resultCode);
                try {
                    Thread.sleep(200);
                    callback.onResult(JSON.toJSONString(resultMap));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 获取命令2的结果
     */
    public static void getAnswer02Result(String command, ResultCallback<String> callback) {
        // Sends answer command "02" with a parameter map taken from the request's "data" text, and
        // reports only a code.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> resultMap = new HashMap<>();
                StatusCode status = StatusCode.Timeout;
                Map<String, Object> dataMap = new HashMap<>();
                List<Map<String, Object>> dataMapList = new ArrayList<>();
                Map<String, Object> reMap = new HashMap<>();
                List<Map<String, Object>> params = ParseUtils.parseObjectMapList(command);
                String resultCode = status.getCode();
                if (params == null || params.isEmpty()) {
                    status = StatusCode.ParamError;
                    resultCode = status.getCode();
                } else {
                    String ecuId = BaseApplication.getApStorageInfo().getCurrentDeviceId();
                    if (ecuId.equalsIgnoreCase(String.valueOf(params.get(0).get("ecuid")))) {
                        EcuApi ecuApi = new EcuApi();
                        // The "data" text must parse to a non-empty list, because its first
                        // element is read without a check.
                        dataMap = ParseUtils.parseObjectMapList(String.valueOf(params.get(0).get("data"))).get(0);
                        dataMapList = ecuApi.sendAnswerCommand("02", dataMap);
                        if (dataMapList == null || dataMapList.isEmpty()) {
                            status = StatusCode.Failed;
                        } else {
                            // answer "00" with result "0" is Success, and answer "00" with any
                            // other result is Failed. answer "01" is EcuIdError, and any other
                            // answer is Failed.
                            if ("00".equalsIgnoreCase(String.valueOf(dataMapList.get(0).get("answer")))) {
                                if ("0".equalsIgnoreCase(String.valueOf(dataMapList.get(0).get("result")))) {
                                    status = StatusCode.Success;
                                } else {
                                    status = StatusCode.Failed;
                                }
                            } else {
                                if ("01".equalsIgnoreCase(String.valueOf(dataMapList.get(0).get("answer")))) {
                                    status = StatusCode.EcuIdError;
                                } else {
                                    status = StatusCode.Failed;
                                }
                            }

                        }

                    } else {
                        status = StatusCode.EcuIdError;
                    }
                }
                resultMap.put("code", status.getCode());
                try {
                    Thread.sleep(200);
                    callback.onResult(JSON.toJSONString(resultMap));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * 通过请求02获取数据
     */
    public static void getDataByCommand02(String command, ResultCallback<String> callback) {
        // Sends meter command "02" with parameters from the request's "data" text. The reply is a
        // single map with the same answer/result mapping as getAnswer02Result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> resultMap = new HashMap<>();
                StatusCode status = StatusCode.Timeout;
                Map<String, Object> dataMap = new HashMap<>();
                List<Map<String, Object>> dataMapList = new ArrayList<>();
                Map<String, Object> reMap = new HashMap<>();
                List<Map<String, Object>> params = ParseUtils.parseObjectMapList(command);
                String resultCode = status.getCode();
                if (params == null || params.isEmpty()) {
                    status = StatusCode.ParamError;
                    resultCode = status.getCode();
                } else {
                    String ecuId = BaseApplication.getApStorageInfo().getCurrentDeviceId();
                    if (ecuId.equalsIgnoreCase(String.valueOf(params.get(0).get("ecuid")))) {
                        EcuApi ecuApi = new EcuApi();
                        List<Map<String, Object>> paramData = ParseUtils.parseObjectMapList(String.valueOf(params.get(0).get("data")));
                        Map<String, Object> param = new HashMap<>();
                        // The first parsed map's entries are copied into a new HashMap before
                        // sending. As above, the parsed list must be non-empty.
                        param.putAll(paramData.get(0));
                        reMap = ecuApi.sendMeterCommand("02", param);
                        if (reMap == null || reMap.isEmpty()) {
                            status = StatusCode.Failed;
                        } else {
                            if ("00".equalsIgnoreCase(String.valueOf(reMap.get("answer")))) {
                                if ("0".equalsIgnoreCase(String.valueOf(reMap.get("result")))) {
                                    status = StatusCode.Success;
                                } else {
                                    status = StatusCode.Failed;
                                }
                            } else {
                                if ("01".equalsIgnoreCase(String.valueOf(reMap.get("answer")))) {
                                    status = StatusCode.EcuIdError;
                                } else {
                                    status = StatusCode.Failed;
                                }
                            }

                        }

                    } else {
                        status = StatusCode.EcuIdError;
                    }
                }
                resultMap.put("code", status.getCode());
                try {
                    Thread.sleep(200);
                    callback.onResult(JSON.toJSONString(resultMap));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Sets the ECU date from the request's "date" text and reports only a code. A request whose
     * ecuid differs keeps the starting EcuIdError.
     */
    public static void syncDate(String command, ResultCallback<String> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> resultMap = new HashMap<>();
                StatusCode status = StatusCode.EcuIdError;
                String resultCode = status.getCode();
                Map<String, Object> dataMap = new HashMap<>();
                List<Map<String, Object>> params = ParseUtils.parseObjectMapList(command);
                // Only status is updated here. resultCode is not used further, and the reply reads
                // status directly.
                if (params == null || params.isEmpty()) {
                    status = StatusCode.ParamError;
                } else {
                    String ecuId = BaseApplication.getApStorageInfo().getCurrentDeviceId();
                    if (ecuId.equalsIgnoreCase(String.valueOf(params.get(0).get("ecuid")))) {
                        EcuApi ecuApi = new EcuApi();
                        int ret = ecuApi.setDate(String.valueOf(params.get(0).get("date")));
                        // Same integer mapping as checkUidList: 0 gives Timeout, 2 gives
                        // EcuIdError, 1 gives Success, and any other value gives Failed.
                        if (ret == 0) {
                            status = StatusCode.Timeout;
                        } else if (2 == ret) {
                            status = StatusCode.EcuIdError;
                        } else {
                            status = 1 == ret ? StatusCode.Success : StatusCode.Failed;
                        }

                    }
                }
                resultMap.put("code", status.getCode());
                try {
                    Thread.sleep(200);
                    callback.onResult(JSON.toJSONString(resultMap));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


}
