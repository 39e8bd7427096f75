/*
 * Turns the ECU info list fetched by the system check screen into warning rows and publishes them
 * through LiveData. runCheck clears the reused lists and flag map, then builds either one
 * connection warning (mode 0) or ECU and per-inverter warnings decoded from hex bit masks (mode
 * 1). It wraps them in one SystemCheckBean and posts the list. The same list and map objects are
 * reused on every run, so a consumer that keeps them across runs sees them cleared and refilled.
 */
package com.lorsator.emapp.ecuModel.setting.SystemCheck;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.meltato.R;
import com.lorsator.emapp.ecuModel.bean.SystemCheckBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util2.CommUtils;
import app.util2.ParseUtils;

public class SystemCheckViewModel extends ViewModel {
    private List<SystemCheckBean> beanList=new ArrayList<>();
    private Map<String, String> resultFlags=new HashMap<String, String>();
    private List<Map<String, String>> ecuWarnings=new ArrayList<>(),inverterWarnings=new ArrayList<>();
    /**
     * Holds the last posted list; as a ViewModel field it outlives a recreated activity, so a new
     * observer is handed the old result again.
     */
    private MutableLiveData<List<SystemCheckBean>> liveResult = new MutableLiveData<>();

    public SystemCheckViewModel() {
        beanList=new ArrayList<>();
        ecuWarnings=new ArrayList<>();
        inverterWarnings=new ArrayList<>();
        resultFlags=new HashMap<String, String>();
    }

    public LiveData<List<SystemCheckBean>> getCheckResult() {
        return liveResult;
    }

    /**
     * Mode 1 preconditions: entry 0 holds "result", "inverterWarningIdNum" and a 12-hex-digit
     * "ecuWarningInfo"; entries 1 to inverterWarningIdNum each hold "inverterWarningId" and a
     * 12-hex-digit "inverterWarningInfo". A short list or bad digits throw. postValue delivers the
     * result to observers on the main thread.
     */
    public void runCheck(Context context,int mode, List<Map<String, String>> ecuInfoList){
        String ecuWarningInfo,inverterWarningInfo,suggestWarningInfo,warnName,suggestName,warnInfo,warnSuggest,bitArrayTemp;
        int warningIndex,bitNum,ecuWarningCode,inverterNum,inverterPanelNumber;

        // 清除結果資料
        beanList.clear();
        ecuWarnings.clear();
        inverterWarnings.clear();
        resultFlags.clear();

        // 結果資料打包
        if(mode == 0) {
            // Mode 0 gives flag 0 with no error and only an ECU connection warning; ecuInfoList is
            // not read.
            resultFlags.put("flag","0");
            resultFlags.put("error", "0");

            Map<String, String> map = new HashMap<>();
            map.put("warnTitle", CommUtils.getResStringOrDefault(R.string.ecu_connect_status,""));
            map.put("warnInfo", CommUtils.getResStringOrDefault(R.string.ecu_connect_status,""));
            map.put("warnSuggest", CommUtils.getResStringOrDefault(R.string.check_ecu_ap_reminder,""));
            ecuWarnings.add(map);
        } else {
            resultFlags.put("flag", "1");
            // error becomes 1 when entry 0's result is anything but "1", 2 when the list is null
            // or empty, and 0 only after all decoding below succeeds.
            if(ecuInfoList!=null && !ecuInfoList.isEmpty()){
                if(!"1".equals(ecuInfoList.get(0).get("result"))){
                    resultFlags.put("error", "1");
                }else{
                    // 解析ECU異常代碼
                    inverterNum = Integer.parseInt(ecuInfoList.get(0).get("inverterWarningIdNum"));
                    // ECU異常代碼
                    if(!"000000000000".equals(ecuInfoList.get(0).get("ecuWarningInfo"))){
                        // Twelve zero digits mean no ECU warning bits and no ECU row. Otherwise
                        // one row gathers every set bit of the six bytes, numbered from 1.
                        ecuWarningInfo="";
                        warningIndex=1;
                        for (int i = 0; i < 6; i++) {
                            // Byte i is hex digits 2i and 2i+1, e.g. "05" gives 5.
                            ecuWarningCode = Integer.parseInt(ecuInfoList.get(0).get("ecuWarningInfo").substring(i * 2, i * 2 + 2), 16);
                            if (ecuWarningCode != 0) {
                                // 轉2進位
                                String tempBinary = Integer.toBinaryString(ecuWarningCode);
                                bitArrayTemp = ParseUtils.padString(true, tempBinary, 8);

                                bitNum = 0;
                                while (bitNum < 8) {
                                    // A '1' at string position p stands for bit 7-p. When no '1'
                                    // remains, indexOf gives -1, j becomes 8 and the loop stops.
                                    // Example: in the pattern 00000101 the ones at positions 5 and
                                    // 7 give j = 2, then j = 0, and bitNum ends at 8.
                                    int j = 7 - bitArrayTemp.indexOf("1", bitNum);
                                    if( j < 0 || j >=8) {
                                        break;
                                    }
                                    bitNum = bitArrayTemp.indexOf("1", bitNum) + 1;
                                    // Byte and bit choose the resource names, e.g. byte 1, bit 2
                                    // looks up system_check_warning_1_2 and ecu_suggest_1_2.
                                    warnName="system_check_warning_" + i + "_" + j;
                                    suggestName = "ecu_suggest_" +  + i + "_" + j;
                                    try {
                                        int warn=CommUtils.getResourceId(warnName, "string");
                                        int suggest=CommUtils.getResourceId(suggestName, "string");
                                        // Each entry is "n.", the warning, a newline, the suggest
                                        // label, ':', the suggestion and a blank line.
                                        ecuWarningInfo = ecuWarningInfo + warningIndex + "." + context.getResources().getString(warn) + "\n"
                                                + context.getResources().getString(R.string.system_check_suggest) + ":" + context.getResources().getString(suggest) + "\n\n";
                                        warningIndex++;
                                    } catch (Exception e) {
                                        System.out.println(e.toString());
                                    }
                                }
                            }
                        }
                        // Strips the two newlines after the last entry.
                        ecuWarningInfo = ecuWarningInfo.length() >= 2 ? ecuWarningInfo.substring(0,ecuWarningInfo.length()-2) : ecuWarningInfo;

                        Map<String, String> map = new HashMap<>();
                        map.put("warnTitle", context.getResources().getString(R.string.system_check_ecu_operating_status));
                        map.put("warnInfo", context.getResources().getString(R.string.system_check_ecu_operating_status));
                        map.put("warnSuggest", ecuWarningInfo);
                        ecuWarnings.add(map);
                    }

                    // 解析微逆異常代碼
                    if(inverterNum>0){
                        // One row per inverter, even when all its bits are clear; the bytes use
                        // the ECU's bit decoding, but with inverter_suggest_ names.
                        for (int i = 1; i <= inverterNum; i++){
                            warningIndex=1;
                            inverterWarningInfo ="";
                            suggestWarningInfo = "";

                            for (int j = 0; j < 6; j++) {
                                inverterPanelNumber =Integer.parseInt(ecuInfoList.get(i).get("inverterWarningInfo").substring(j * 2, j * 2 + 2),16);
                                if(inverterPanelNumber!=0){
                                    String tempBinary= Integer.toBinaryString(inverterPanelNumber);
                                    bitArrayTemp=ParseUtils.padString(true,tempBinary,8);
                                    bitNum=0;

                                    while (bitNum < 8) {
                                        int k = 7 - bitArrayTemp.indexOf("1", bitNum);
                                        if( k < 0 || k >=8) {
                                            break;
                                        }
                                        bitNum = bitArrayTemp.indexOf("1", bitNum) + 1;
                                        warnName="system_check_warning_" + j + "_" + k;
                                        suggestName="inverter_suggest_" + j + "_" + k;
                                        try {
                                            int warn=CommUtils.getResourceId(warnName, "string");
                                            int suggest=CommUtils.getResourceId(suggestName, "string");
                                            // The dialog text gets warnings with suggestions,
                                            // while the row text collects only the numbered
                                            // warnings, separated by two spaces.
                                            warnSuggest = suggestWarningInfo + warningIndex + "." + context.getResources().getString(warn) + "\n"
                                                    + context.getResources().getString(R.string.system_check_suggest) + ":" + context.getResources().getString(suggest) + "\n\n";
                                            suggestWarningInfo=warnSuggest;
                                            warnInfo=inverterWarningInfo + warningIndex + "." + context.getResources().getString(warn) + "  ";
                                            inverterWarningInfo=warnInfo;
                                            warningIndex++;
                                        } catch (Exception e) {
                                            System.out.println(e.toString());
                                        }
                                    }
                                }
                            }

                            // Row text is the inverter ID, three spaces, then e.g. "1.<warning>
                            // 2.<warning>  ".
                            warnInfo = ecuInfoList.get(i).get("inverterWarningId") + "   " + inverterWarningInfo;
                            warnSuggest = suggestWarningInfo.length() >= 2 ? suggestWarningInfo.substring(0,suggestWarningInfo.length()-2) : suggestWarningInfo;

                            Map<String, String> map = new HashMap<>();
                            map.put("warnTitle", ecuInfoList.get(i).get("inverterWarningId"));
                            map.put("warnInfo", warnInfo);
                            map.put("warnSuggest", warnSuggest);
                            inverterWarnings.add(map);
                        }
                    }
                    // Reached only when everything above decodes; an exception before this leaves
                    // error unset and posts nothing.
                    resultFlags.put("error", "0");
                }
            }else{
                resultFlags.put("error", "2");
            }
        }

        // The bean wraps the reused lists and map, and the same beanList object is posted on every
        // run.
        SystemCheckBean bean=new SystemCheckBean(ecuWarnings,inverterWarnings,resultFlags);
        beanList.add(bean);
        liveResult.postValue(beanList);
    }
}
