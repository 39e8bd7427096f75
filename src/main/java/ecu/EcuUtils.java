/*
 * Works out the connected device's model code, firmware version and feature flags from two values
 * the base application holds: the current device id in its storage info and its extra-info text.
 * getEcuModel sorts the extra-info text by the marker it contains. getNormalizedVersion removes
 * that marker and keeps the leading dotted number. Most checks then compare that version with
 * per-model thresholds, either field by field or through isVersionAtLeast. Nothing is cached, so
 * every check reflects what the base application holds when it is called. Id strings are handled
 * as runs of 12-character ids, and validateIds also shows a dialog for the first id it rejects.
 */
package ecu;

import android.content.Context;
import android.content.res.Resources;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;

import java.util.List;

import app.util2.CommUtils;
import app.util2.DialogBuilder;
import app.util2.ParseUtils;

public class EcuUtils {

    /**
     * detect ecu device model
     *
     * @return model number
     */
    public static int detectModel(){
        // A null id or one shorter than 12 characters becomes twelve zeros, which matches none of
        // the prefixes below, so that device yields -1.
        String ecuId = BaseApplication.getApStorageInfo().getCurrentDeviceId();
        if(ecuId == null || ecuId.length()<12) ecuId="000000000000";

        int modelNumber = -1;

        // Prefixes are tried in order, three-digit ones first; each four-digit 216x or 2170 prefix
        // has its own code, e.g. an id starting 2163 gives 9.
        if(ecuId.startsWith("203")){
            modelNumber = 0;
        }else if(ecuId.startsWith("204")){
            modelNumber = 1;
        }else if(ecuId.startsWith("213")){
            modelNumber = 2;
        }else if(ecuId.startsWith("214")){
            modelNumber = 3;
        }else if(ecuId.startsWith("205")){
            modelNumber = 4;
        }else if(ecuId.startsWith("215")){
            modelNumber = 5;
        }else if(ecuId.startsWith("2160")){
            // The 2160 family is split by firmware: a normalized version of 1.2.0 or later, such
            // as 1.2.5, gives 7, while anything earlier, such as 1.1.9, gives 6.
            if (isVersionAtLeast(getNormalizedVersion(), "1.2.0") ){
                modelNumber = 7;
            }else{
                modelNumber = 6;
            }
        }else if(ecuId.startsWith("2162")){
            modelNumber = 8;
        }else if(ecuId.startsWith("2163")){
            modelNumber = 9;
        }else if(ecuId.startsWith("2170")){
            modelNumber = 10;
        }else if(ecuId.startsWith("2165")){
            modelNumber = 11;
        }
        return modelNumber;
    }

    /**
     * @return ecuId string
     */
    public static String getIdLabel(Context context, int maxCount){
        // Model 7 gets a fixed label resource; every other model gets the id label followed by a
        // space and maxCount, e.g. the label then 120.
        return 7 == getEcuModel() ? context.getResources().getString(R.string.ecu_id_b_max_number) : context.getResources().getString(R.string.id_12) + " " + maxCount;
    }

    /**
     * setup the ECU id limit
     *
     * @return  id limit
     */
    public static int getSupportedLimit() {
        // 999 is what every model other than 0, 1 and 6 gets.
        int iReturn = 999;
        if(getEcuModel() == 0 || 1 == getEcuModel()) {
            String normalizedVersion = getNormalizedVersion();//here is the leading number of version string
            String[] splitVersion = normalizedVersion.split("\\.");
            // Models 0 and 1 get 120 when major is at most 1, minor is at most 2, and either minor
            // is at most 1 or patch is at most 4. Otherwise they get 130. E.g. 1.1.30 and 1.2.4
            // give 120, while 1.2.5 and 2.0.0 give 130.
            if (Integer.parseInt(splitVersion[0]) <= 1 && Integer.parseInt(splitVersion[1]) <= 2 &&
                    (Integer.parseInt(splitVersion[1]) <= 1 || Integer.parseInt(splitVersion[2]) <= 4)) {
                iReturn = 120;
            } else {
                iReturn = 130;
            }
        }else if(6 == getEcuModel()){
            iReturn = 130;
        }
        return iReturn;
    }

    /**
     * count allowed device on ECU
     *
     * @param currentIds list of id
     * @return count for allowed
     */
    public static int countAllowedDevices(List<String> currentIds){
        // Models 0, 1 and 6 use the same version rules as getSupportedLimit and ignore the list;
        // only model 7 derives its result from the ids.
        int iReturn = 999;
        if(getEcuModel() == 0 || 1 == getEcuModel()) {
            String normalizedVersion = getNormalizedVersion();//here is the leading number of version string
            String[] splitVersion = normalizedVersion.split("\\.");
            if (Integer.parseInt(splitVersion[0]) <= 1 && Integer.parseInt(splitVersion[1]) <= 2 &&
                    (Integer.parseInt(splitVersion[1]) <= 1 || Integer.parseInt(splitVersion[2]) <= 4)) {
                iReturn = 120;
            } else {
                iReturn = 130;
            }
        }else if(6 == getEcuModel()){
            iReturn = 130;
        }else if(7 == getEcuModel()){
            // weight per id: YC250 1, YC500/YC600/DS3 2, others 4
            int invCount=0;
            //if length of ID < 12 then invalid
            for (String single: currentIds){
                // One id shorter than 12 characters makes the whole result 0 and ends the loop at
                // once.
                if(single.length()<12) return 0;
                switch(EcuUtils.getInverterType(single)) {
                    case YC250:
                        invCount +=1;
                        break;
                    case YC500:
                    case YC600:
                    case DS3:
                        invCount +=2;
                        break;
                    default:
                        invCount +=4;
                        break;
                }
            }
            // The result is the number of ids, reduced by one when the summed weight exceeds 4.
            // E.g. two DS3 ids weigh exactly 4 and give 2, and three DS3 ids weigh 6 and give 2.
            // An empty list gives 0.
            iReturn = currentIds.size();
            if(invCount>4){
                iReturn = iReturn - 1;
            }
        }
        return iReturn;
    }

    /**
     * get Ecu Hardware Model
     *
     * @return model number, -1 if unknown
     *
     */
    public static int getEcuModel(){
        // The marker found in the extra-info text decides the code, and the order of the checks
        // matters because several markers contain shorter ones.
        String extraInfo= BaseApplication.getExtraInfo();
        int model;
        if (extraInfo.contains("ECU_R_RS_")) {//must be checked ahead of ECU_R_
            model = 1;
        } else if (extraInfo.contains("ECU_R_PRO_")) {//must be checked ahead of ECU_R_
            model = 6;
        } else if (extraInfo.contains("ECU_R_")) {
            model = 0;
        } else if (extraInfo.contains("ECU-C-Z_")) {
            // Reached only for the underscore form; the plain ECU-C-Z test below would also match
            // it, so checking this one first makes ECU-C-Z_ text give 4 rather than 3.
            model = 4;
        } else if (extraInfo.contains("ECU-C-Z")) {
            model = 3;
        } else if (extraInfo.contains("ECU-3")) {
            model = 5;
        } else if (extraInfo.contains("ECU_B_")) {
            model = 7;
        } else {
            // With no known marker, model 2 is chosen when the text contains a capital C anywhere,
            // or when the device id has at least 12 characters and starts with 215; otherwise the
            // model is unknown.
            String ecuId = BaseApplication.getApStorageInfo().getCurrentDeviceId();
            if (extraInfo.contains("C") || (ecuId.length() >= 12 && ecuId.substring(0, 3).equals("215"))) {
                model = 2;
            } else {
                model = -1;
            }
        }

        return model;
    }
    /**
     * get firmware version text
     *
     * @return
     *    "" : unknown firmware version
     */
    public static String getFirmwareVersion() {
        String extraInfo = BaseApplication.getExtraInfo();
        // Empty extra info is reported as an unknown version, an empty result, before any model
        // lookup.
        if (extraInfo.isEmpty()) {
            return "";
        }

        // The marker that getEcuModel matched is cut out to leave the version text; model 2 and
        // unknown (-1) keep the text unchanged.
        switch (getEcuModel()) {
            case 0:
                extraInfo = extraInfo.replace("ECU_R_", "");
                break;
            case 1:
                extraInfo = extraInfo.replace("ECU_R_RS_", "");
                break;
            case 2:
                break;
            case 3:
                extraInfo = extraInfo.replace("ECU-C-Z ","");
                break;
            case 4:
                extraInfo = extraInfo.replace("ECU-C-Z_", "");
                break;
            case 5:
                extraInfo = extraInfo.replace("ECU-3Z ","");
                break;
            case 6:
                extraInfo = extraInfo.replace("ECU_R_PRO_","");
                break;
            case 7:
                extraInfo = extraInfo.replace("ECU_B_","");
                break;
            case -1:
                break;
            default:
                extraInfo = "";
                break;
        }

        // A bare 1.1 is widened to three fields, so callers see 1.1.0.
        if ("1.1".equals(extraInfo)) {
            extraInfo = "1.1.0";
        }
        return extraInfo;
    }

    /**
     * get the numeric part of the firmware version
     *
     * @return
     *    "1.0.0" : unknown firmware version
     */
    public static String getNormalizedVersion() {
        String extraInfo = BaseApplication.getExtraInfo();
        // Each model strips its marker, for some models together with a letter after it as in
        // ECU-C-Z_C. Then an A is appended, so the scan below always stops at a letter. E.g. model
        // 0 with ECU_R_1.2.19B becomes 1.2.19BA, which is cut to 1.2.19. Unknown models use 1.1.0A
        // and so yield 1.1.0.
        int model = getEcuModel();
        switch (model) {
            case 0:
                extraInfo = extraInfo.replace("ECU_R_", "") +"A";
                break;
            case 1:
                extraInfo = extraInfo.replace("ECU_R_RS_", "") +"A";
                break;
            case 2:
                extraInfo = extraInfo.replace("C", "") +"A";
                break;
            case 3:
                extraInfo = extraInfo.replace("ECU-C-Z C", "") +"A";
                break;
            case 4:
                extraInfo = extraInfo.replace("ECU-C-Z_C", "") +"A";
                break;
            case 5:
                extraInfo = extraInfo.replace("ECU-3Z W", "") +"A";
                break;
            case 6:
                extraInfo = extraInfo.replace("ECU_R_PRO_","") +"A";
                break;
            case 7:
                extraInfo = extraInfo.replace("ECU_B_","") +"A";
                break;
            default:
                extraInfo = "1.1.0A";
                break;
        }
        String normVersion = "1.0.0";
        for(int idx = 0; idx<extraInfo.length(); idx++){
            if(Character.isLetter(extraInfo.charAt(idx))){
                normVersion =  extraInfo.substring(0, idx);
                break;
            }
        }
        // Whatever text comes before the first letter must fully match versionPattern; otherwise
        // the result falls back to 1.0.0.
        if (! InputValidator.matches(InputPatterns.versionPattern, normVersion)){
            normVersion = "1.0.0";
        }
        return normVersion;
    }

    /**
     * @param id id string
     * @return InverterType
     */
    public static InputPatterns.InverterModel getInverterType(String id){

        //only focus 12-digit id
        if (id==null || id.length()<12) return InputPatterns.InverterModel.Unknown;

        // Only the first three characters decide the type, e.g. 702… is DS3, while 300… or any
        // unlisted prefix is Unknown.
        InputPatterns.InverterModel type;
        switch(id.substring(0,3)) {
            case "301":
            case "303":
                type = InputPatterns.InverterModel.YC250;
                break;
            case "403":
            case "404":
            case "405":
                type = InputPatterns.InverterModel.YC500;
                break;
            case "406":
            case "407":
            case "408":
            case "409":
                type = InputPatterns.InverterModel.YC600;
                break;
            case "501":
            case "502":
            case "503":
            case "504":
                type = InputPatterns.InverterModel.YC1000;
                break;
            case "702":
            case "703":
            case "704":
            case "705":
            case "706":
                type = InputPatterns.InverterModel.DS3;
                break;
            case "801":
            case "802":
            case "803":
            case "804":
            case "805":
            case "806":
                type = InputPatterns.InverterModel.QS1;
                break;
            case "901":
            case "902":
                type = InputPatterns.InverterModel.QT2;
                break;
            default:
                type = InputPatterns.InverterModel.Unknown;
                break;
        }
        return type;
    }

    /**
     * check support ecu newest protocol
     *
     * @return  true: support
     *
     */
    public static boolean supportsNewProtocol(){
        String fwVersion= EcuUtils.getNormalizedVersion();//here is the leading number of version string
        String[] splitVersion = fwVersion.split("\\.");

        int model = EcuUtils.getEcuModel();
        // Thresholds per model are 1.2.0 for models 4 and 5, 2.0.3 for models 0 and 6, and 1.2.19
        // for model 7. Model 0 also passes on some older lines checked next.
        if((4 == model || 5 == model) && isVersionAtLeast(fwVersion, "1.2.0")){
            return true;
        }else if((6 == model || 0 == model) && isVersionAtLeast(fwVersion, "2.0.3")){
            return true;
        }else if(0 == model && Integer.parseInt(splitVersion[0]) == 1 && Integer.parseInt(splitVersion[1]) == 1 && Integer.parseInt(splitVersion[2])>= 12){
            return true;
        }else if(0 == model && Integer.parseInt(splitVersion[0]) == 1 &&
                ( (Integer.parseInt(splitVersion[1]) == 2 && Integer.parseInt(splitVersion[2]) >= 19 ) || Integer.parseInt(splitVersion[1]) > 2) ){
            // Model 0 on major 1 also passes on 1.2.19 or later patches, or on any minor above 2,
            // e.g. 1.3.0; 1.2.18 fails.
            return true;
        }else if(7 == model && isVersionAtLeast(fwVersion, "1.2.19") ) {
            return true;
        }else{
            return false;
        }
    }

    /**
     * check support ecu firmware version(v2)
     *
     * @return  true: support
     *
     */
    public static boolean isV2Series(){
        String fwVersion= EcuUtils.getNormalizedVersion();//here is the leading number of version string
        String[] splitVersion = fwVersion.split("\\.");
        int model = getEcuModel();
        // should have 3 parts on splitVersion
        double v0 = Double.parseDouble(ParseUtils.toPlainNumberStringOr(splitVersion[0], "0"));
        double v1 = Double.parseDouble(ParseUtils.toPlainNumberStringOr(splitVersion[1], "0"));
        double v2 = Double.parseDouble(ParseUtils.toPlainNumberStringOr(splitVersion[2], "0"));

        // Only models 2, 3 and 4 can qualify. They do when major exceeds 1, minor exceeds 1, or
        // minor is above 0 with patch above 2. E.g. 1.1.3 and 1.2.0 pass, while 1.1.2 and 1.0.9
        // fail.
        return ((2 == model || 3 == model || 4 == model) && (v0 > 1 || v1 > 1
                || (v1 > 0 && v2 > 2) ) );
    }

    /**
     * check support ecu extended information
     *
     * @return  true: support
     *
     */
    public static boolean supportsExtended(){
        String fwVersion = EcuUtils.getNormalizedVersion();//here is the leading number of version string

        int model = getEcuModel();

        // Models 4, 5, 0 and 6 use the same thresholds as supportsNewProtocol, but model 7 needs
        // 2.0.3 here instead of 1.2.19, and the older model 0 lines do not count.
        if((4 == model || 5 == model) && isVersionAtLeast(fwVersion, "1.2.0")){
            return true;
        }else if( (6 == model || 0 == model) && isVersionAtLeast(fwVersion, "2.0.3"))
        {
            return true;
        }else if(7 == model && isVersionAtLeast(fwVersion, "2.0.3")) {
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * check firmware support
     *
     * @return
     *    false : unknow firmware version
     */
    public static boolean isFirmwareSupported() {
        String fwVersion= EcuUtils.getNormalizedVersion();//here is the leading number of version string
        String[] splitVersion = fwVersion.split("\\.");

        int model = getEcuModel();
        // An unknown model is never reported as supported.
        if(-1 == model) return false;

        // Once the model is known, every model except 0 and 1 is supported regardless of version.
        if(1 != model ){
            if(0 == model ){
                // For model 0 below 2.x with minor below 2, only minor 1 with patch above 7
                // passes: 1.1.8 passes, while 1.1.7 and 1.0.9 fail.
                if(Integer.parseInt(splitVersion[0]) < 2 && Integer.parseInt(splitVersion[1]) < 2){
                    return Integer.parseInt(splitVersion[1]) >= 1 && Integer.parseInt(splitVersion[2]) > 7;
                }else if(Integer.parseInt(splitVersion[0]) <=1 && Integer.parseInt(splitVersion[1]) <= 2 &&
                        (Integer.parseInt(splitVersion[1]) <= 1 || Integer.parseInt(splitVersion[2]) <= 6)){
                    // Remaining model 0 versions up to 1.2.6 fail; e.g. 1.2.6 fails, while 1.2.7
                    // and 2.0.0 fall through to true.
                    return false;
                }
            }
            return true;
        }
        // Model 1 needs major above 1, minor above 2, or minor above 1 with patch above 5: 1.2.6
        // and 1.3.0 pass, 1.2.5 fails.
        return Integer.parseInt(splitVersion[0]) > 1 || Integer.parseInt(splitVersion[1]) > 2
                || (Integer.parseInt(splitVersion[1]) > 1 && Integer.parseInt(splitVersion[2]) > 5);
    }

    /**
     * check ecu id valid for new protocol
     *
     *
     * @return  true: all ids valid
     *
     */
    public static boolean areIdsValid(String sIds){
        // The protocol check is read once before the loop, so every id is judged against the same
        // firmware state.
        boolean isGW = supportsNewProtocol();
        // The input must split into whole 12-character ids: 24 characters give two ids, and 25 are
        // rejected at once. An empty string passes because no id is checked.
        if(sIds.length()%12 != 0)
        {
            return false;
        }
        //check each ID
        for (int i = 0; i < sIds.length()/12; i++) {
            int offset = 12*i;
            String id = sIds.substring(offset, offset+12);
            // An id starting with 2 is always rejected; an id starting with 7 passes only when the
            // new protocol is supported.
            if (id.startsWith("2")) {
                return false;
            }
            else if ( id.startsWith("7") && !isGW ) {
                return false;
            }
        }
        return true;
    }
    /**
     * check ecu id valid for new protocol, showing a dialog on the first invalid id
     *
     *
     * @return  true: all ids valid
     *
     */
    public static boolean validateIds(String sIds, Context context){
        boolean isGW = supportsNewProtocol();

        // The same whole-12-character rule as areIdsValid applies, but a failure also shows a
        // dialog that cannot be cancelled.
        if(sIds.length()%12 != 0)
        {
            new DialogBuilder(context)
                    .setMessage(context.getResources().getString(R.string.id_12_number) )
                    .setCancelable(Boolean.FALSE)
                    .setConfirmButton(CommUtils.getResStringOrDefault(R.string.ok, ""), null)
                    .create().show();
            return false;
        }


        //check each ID
        for (int i = 0; i < sIds.length()/12; i++) {
            int offset = 12*i;
            String id = sIds.substring(offset, offset+12);
            // Ids are checked one at a time in order. The first rule an id breaks shows one
            // non-cancelable dialog and returns false, so later ids are not examined. Unlike
            // areIdsValid, which rejects any 7-prefixed id without the new protocol, only DS3 and
            // QT2 ids need it here.
            if (id.startsWith("301") || id.startsWith("303") || id.startsWith("404") || id.startsWith("403") || id.startsWith("405")) {
                //ECU not support ess
                new DialogBuilder(context)
                        .setMessage(context.getResources().getString(R.string.ess_not_support_inverter) )
                        .setCancelable(Boolean.FALSE)
                        .setConfirmButton(CommUtils.getResStringOrDefault(R.string.ok, ""), null)
                        .create().show();
                return false;
            }
           else if (id.startsWith("2")) {
                // An id starting with 2 is only reached here after passing the prefix list above,
                // and it is reported as wrongly formatted.
                new DialogBuilder(context)
                        .setMessage(context.getResources().getString(R.string.uid_wrong_format) )
                        .setCancelable(Boolean.FALSE)
                        .setConfirmButton(CommUtils.getResStringOrDefault(R.string.ok, ""), null)
                        .create().show();
                return false;
            }
            else if (EcuUtils.getInverterType(id) == InputPatterns.InverterModel.DS3 && !isGW) {
                //ECU need to update firmware for DS3
                new DialogBuilder(context)
                        .setMessage(context.getResources().getString(R.string.ecu_not_support_ds3) )
                        .setCancelable(Boolean.FALSE)
                        .setConfirmButton(CommUtils.getResStringOrDefault(R.string.ok, ""), null)
                        .create().show();
                return false;
            }
            else if (EcuUtils.getInverterType(id) == InputPatterns.InverterModel.QT2 && !isGW) {
                //ECU need to update firmware for QT2
                new DialogBuilder(context)
                        .setMessage(context.getResources().getString(R.string.ecu_not_support_qt2) )
                        .setCancelable(Boolean.FALSE)
                        .setConfirmButton(CommUtils.getResStringOrDefault(R.string.ok, ""), null)
                        .create().show();
                return false;
            }
        }
        return true;
    }

    /**
     * Each dotted field is padded to three characters with padString, and the fields are joined
     * and parsed as one double. The two numbers are then compared, so each field keeps a fixed
     * place value and, for example, 1.2.19 ranks at or above 1.2.0. Non-numeric fields make
     * parseDouble throw.
     */
    private static boolean isVersionAtLeast(String fwVersion, String targetVersion) {
        String[] fwSplit = fwVersion.split("\\.");
        String[] targetSplit = targetVersion.split("\\.");

        StringBuilder sbCurrVer = new StringBuilder();
        for (int sStart = 0; sStart < fwSplit.length; sStart++) {
            sbCurrVer.append(ParseUtils.padString(true, fwSplit[sStart], 3));
        }
        double fwVer = Double.parseDouble(sbCurrVer.toString());

        sbCurrVer.delete(0,sbCurrVer.length());
        for (int sStart = 0; sStart < targetSplit.length; sStart++) {
            sbCurrVer.append(ParseUtils.padString(true, targetSplit[sStart], 3));
        }
        double targetFwVer = Double.parseDouble(sbCurrVer.toString());
        return fwVer >= targetFwVer;
    }
}
