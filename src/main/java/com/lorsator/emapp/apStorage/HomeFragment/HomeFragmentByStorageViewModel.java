/*
 * Turns the latest storage readings into one display row for the home screen, and republishes
 * other values through LiveData. Two handlers, onStorageStatusData and onStorageSummaryData, each
 * take a raw row list with its own key set and read only the first row. From it they derive power
 * and energy strings, seven 0/1 line flags, a grid status and a minimum SOC, and post a
 * one-element list to resultList. Both also write the operating mode and minimum SOC into the
 * shared ApStorageInfo from BaseApplication, which also supplies the device id, the demo flag and
 * the time. Every setter uses postValue, so callers may run on worker threads, and observers see
 * only the latest posted value.
 */
package com.lorsator.emapp.apStorage.HomeFragment;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationResolve;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.util2.DateUtils;
import app.util2.ParseUtils;

import ecu.InputValidator;

/**
 * The handlers build all their working values as fresh locals on each call. One call affects the
 * next only through the LiveData holders and the shared ApStorageInfo.
 */
public class HomeFragmentByStorageViewModel extends ViewModel {

    private MutableLiveData<List<Map<String,String>>> historyList = new MutableLiveData<>();
    private MutableLiveData<List<Map<String,String>>> resultList = new MutableLiveData<>();
    /**
     * Resolve objects are only stored and republished here. This class never reads their contents.
     */
    private MutableLiveData<StorageCommunicationResolve> primaryResolve = new MutableLiveData<>();
    private MutableLiveData<StorageCommunicationResolve> secondaryResolve = new MutableLiveData<>();
    private MutableLiveData<StorageCommunicationResolve> tertiaryResolve = new MutableLiveData<>();
    /**
     * Message text is passed through unchanged by setStatusMessage and setAlertMessage.
     */
    private MutableLiveData<String> statusMessage = new MutableLiveData<>();
    private MutableLiveData<String> alertMessage = new MutableLiveData<>();


    /**
     * Each getter returns the mutable holder typed as LiveData, so observers can read it but
     * cannot post through that type.
     */
    public LiveData<StorageCommunicationResolve> getSecondaryResolve() {
        return secondaryResolve;
    }

    public LiveData<String> getStatusMessage() {
        return statusMessage;
    }

    public LiveData<String> getAlertMessage() {
        return alertMessage;
    }

    public LiveData<StorageCommunicationResolve> getPrimaryResolve() {
        return primaryResolve;
    }

    /**
     * Each value posted here is a new list holding exactly one row map, built by one of the two
     * handlers.
     */
    public LiveData<List<Map<String,String>>> getResultList() { return resultList; }

    /**
     * Builds the display row from a status-style record, whose powers are under P0..P5, its status
     * under "status" and its energies under DE0..DE5, T2, T3 and CO2. With null or empty input
     * nothing is posted and ApStorageInfo is left as it was.
     */
    public void onStorageStatusData(List<Map<String,Object>> lastSummary){

        // Rows after index 0 are never read.
        if ((lastSummary != null) && (!lastSummary.isEmpty())) {
            // This local shadows the field of the same name, which is why the post at the end goes
            // through this.resultList.
            List<Map<String, String>> resultList = new ArrayList<>();
            // A missing or empty status keeps "-1", which matches none of the status branches
            // below, so every line flag stays 0 and apStoragePower stays "--".
            String status = "-1";
            if (lastSummary.get(0).get("status") != null && !String.valueOf(lastSummary.get(0).get("status")).isEmpty()) {
                status = ParseUtils.toPlainNumberStringOr(lastSummary.get(0).get("status"), "-1");
            }

            // The inverter power is read from APStoragePower only when the status is "0". Any
            // other status shows "0".
            String inverterPower = "0".equals(status) ? ParseUtils.toPlainNumberStringOr(lastSummary.get(0).get("APStoragePower"), "--"):"0";
            String apStoragePower = "--";

            // The status picks the storage power source: "0" reads P0, "1" reads P1, "2" is fixed
            // at "0", and any other status keeps "--".
            if ("0".equals(status)) {
                apStoragePower = ParseUtils.toPlainNumberStringOr(lastSummary.get(0).get("P0"), "--");
            } else if ("1".equals(status)) {
                apStoragePower = ParseUtils.toPlainNumberStringOr(lastSummary.get(0).get("P1"), "--");
            } else if ("2".equals(status)) {
                apStoragePower = "0";
            }

            // These copies use "0" as the fallback and feed only the flag logic. The display
            // copies read further down use "--" instead.
            String operatingLoad = ParseUtils.toPlainNumberStringOr(lastSummary.get(0).get("P3"), "0");
            String pvPower = ParseUtils.toPlainNumberStringOr(lastSummary.get(0).get("P2"), "0");
            String toGridPower = ParseUtils.toPlainNumberStringOr(lastSummary.get(0).get("P4"), "0");
            String fromGridPower = ParseUtils.toPlainNumberStringOr(lastSummary.get(0).get("P5"), "0");

            // 0/1 flags for the lines0..lines6 entries, chosen from the power values and the status
            int lines0 = 0;
            int lines1 = 0;
            int lines2 = 0;
            int lines3 = 0;
            int lines4 = 0;
            int lines5 = 0;
            int lines6 = 0;

            // The flag logic runs only when none of the four values came back as "--". Otherwise
            // all seven flags stay 0.
            if (!"--".equals(operatingLoad) && !"--".equals(pvPower) && !"--".equals(toGridPower) && !"--".equals(fromGridPower)) {
                double pv = Double.parseDouble(pvPower);
                double toGrid = Double.parseDouble(toGridPower);
                // Worked example: status 0, P2=500, P4=200, P5=0 and P3=300. pv is above zero,
                // toGrid is nonzero and fromGrid is zero, and the load is positive with pv above
                // it, so lines0, lines2 and lines6 become 1.
                if (pv > 0.0D) {
                    // With pv above zero, the three grid cases are: exporting only, neither
                    // direction, and importing only. When both toGrid and fromGrid are nonzero, no
                    // flag is set.
                    if (toGrid != 0.0D && Double.parseDouble(fromGridPower) == 0.0D) {
                        // status must be integer text here, or Integer.parseInt throws
                        // NumberFormatException out of this handler. The "-1" default parses and
                        // then matches no branch.
                        int index = Integer.parseInt(status);
                        if (index == 0) {
                            if (Double.parseDouble(operatingLoad) == 0.0D) {
                                lines0 = 1;
                                lines6 = 1;
                            } else if (Double.parseDouble(operatingLoad) > 0.0D) {
                                // With status 0, the comparison of PV with load picks the flags:
                                // above gives lines0, lines2 and lines6; equal gives lines2 and
                                // lines6; below adds lines5 in place of lines0.
                                if (Double.parseDouble(pvPower) > Double.parseDouble(operatingLoad)) {
                                    lines0 = 1;
                                    lines2 = 1;
                                    lines6 = 1;
                                } else if (Double.parseDouble(pvPower) == Double.parseDouble(operatingLoad)) {
                                    lines2 = 1;
                                    lines6 = 1;
                                } else if (Double.parseDouble(pvPower) < Double.parseDouble(operatingLoad)) {
                                    lines2 = 1;
                                    lines5 = 1;
                                    lines6 = 1;
                                }
                            }
                        } else if (index == 1) {
                            if (Double.parseDouble(operatingLoad) == 0.0D) {
                                lines0 = 1;
                                lines1 = 1;
                            } else if (Double.parseDouble(operatingLoad) > 0.0D) {
                                lines0 = 1;
                                lines1 = 1;
                                lines2 = 1;
                            }
                        } else if (index == 2 || index == 3) {
                            if (Double.parseDouble(operatingLoad) == 0.0D) {
                                lines0 = 1;
                            } else if (Double.parseDouble(operatingLoad) > 0.0D) {
                                lines0 = 1;
                                lines2 = 1;
                            }
                        }
                    } else if (toGrid == 0.0D && Double.parseDouble(fromGridPower) == 0.0D) {
                        int index = Integer.parseInt(status);
                        if (index == 0) {
                            if (Double.parseDouble(operatingLoad) != 0.0D) {
                                lines2 = 1;
                                lines5 = 1;
                            }
                        } else if (index == 1) {
                            if (Double.parseDouble(operatingLoad) == 0.0D) {
                                lines1 = 1;
                            } else if (Double.parseDouble(operatingLoad) > 0.0D) {
                                lines1 = 1;
                                lines2 = 1;
                            }
                        } else if (index == 2 || index == 3) {
                            lines2 = 1;
                        }
                    } else if (toGrid == 0.0D && Double.parseDouble(fromGridPower) != 0.0D) {
                        int index = Integer.parseInt(status);
                        if (index == 0) {
                            lines2 = 1;
                            lines3 = 1;
                            lines5 = 1;
                        } else if (index == 1) {
                            // The tests run in order and the first match wins. Example: load 300
                            // and pv 500 fail the first two tests, then match the positive-load
                            // test, giving lines1, lines2 and lines4.
                            if (Double.parseDouble(operatingLoad) > Double.parseDouble(pvPower)) {
                                lines2 = 1;
                                lines3 = 1;
                                lines4 = 1;
                            } else if (Double.parseDouble(operatingLoad) == Double.parseDouble(pvPower)) {
                                lines2 = 1;
                                lines4 = 1;
                            } else if (Double.parseDouble(operatingLoad) == 0.0D) {
                                lines1 = 1;
                                lines4 = 1;
                            } else if (Double.parseDouble(operatingLoad) > 0.0D) {
                                lines1 = 1;
                                lines2 = 1;
                                lines4 = 1;
                            }
                        } else if (index == 2 || index == 3 ) {
                            lines2 = 1;
                            lines3 = 1;
                        }
                    }
                } else {
                    // With pv at or below zero, export sets flags only for status 0. lines5
                    // follows whether the load is nonzero, and lines6 is always 1.
                    if (toGrid != 0.0D && Double.parseDouble(fromGridPower) == 0.0D) {
                        if (Integer.parseInt(status) == 0) {
                            lines5 = Double.parseDouble(operatingLoad) != 0.0D ? 1 : 0;
                            lines6 = 1;
                        }
                    } else if (toGrid == 0.0D && Double.parseDouble(fromGridPower) == 0.0D) {
                        if (Integer.parseInt(status) == 0 && Double.parseDouble(operatingLoad) != 0.0D) {
                            lines5 = 1;
                        }
                    } else if (toGrid == 0.0D && Double.parseDouble(fromGridPower) != 0.0D) {
                        // Import with no PV. Example: status 1 and load 400 give lines3 and
                        // lines4, while a zero load gives lines4 alone.
                        int index = Integer.parseInt(status);
                        if (index == 0) {
                            lines3 = 1;
                            lines5 = 1;
                        } else if (index == 1) {
                            if (Double.parseDouble(operatingLoad) == 0.0D) {
                                lines4 = 1;
                            } else if (Double.parseDouble(operatingLoad) > 0.0D) {
                                lines3 = 1;
                                lines4 = 1;
                            }
                        } else if (index == 2 || index == 3) {
                            lines3 = 1;
                        }
                    }
                }
            }

            // These display copies fall back to "--", so a missing reading shows as a dash even
            // though the flag logic treated it as 0.
            String operatingLoadDisplay = ParseUtils.toPlainNumberStringOr(lastSummary.get(0).get("P3"), "--");
            String pvPowerDisplay = ParseUtils.toPlainNumberStringOr(lastSummary.get(0).get("P2"), "--");
            String toGridPowerDisplay = ParseUtils.toPlainNumberStringOr(lastSummary.get(0).get("P4"), "--");
            String fromGridPowerDisplay = ParseUtils.toPlainNumberStringOr(lastSummary.get(0).get("P5"), "--");
            // String.valueOf on a missing key gives the text "null", which AppUtils.formatValueUnits
            // shows as "--" with its unit.
            String todayDischargeEnergy = String.valueOf(lastSummary.get(0).get("DE0"));
            String todayChargeEnergy = String.valueOf(lastSummary.get(0).get("DE1"));
            String todayProducedEnergy = String.valueOf(lastSummary.get(0).get("DE2"));
            String todayConsumedEnergy = String.valueOf(lastSummary.get(0).get("DE3"));
            String todayExportedEnergy = String.valueOf(lastSummary.get(0).get("DE4"));
            String todayImportedEnergy = String.valueOf(lastSummary.get(0).get("DE5"));
            String totalProducedEnergy = String.valueOf(lastSummary.get(0).get("T2"));
            String totalConsumedEnergy = String.valueOf(lastSummary.get(0).get("T3"));
            String totalCO2 = String.valueOf(lastSummary.get(0).get("CO2"));

            // ABD is turned to text with String.valueOf and parsed into a list of maps. Its
            // entries drive the grid status and the minimum SOC.
            List<Map<String, Object>> abnormalInfoTempList = ParseUtils.parseObjectMapList(String.valueOf(lastSummary.get(0).get("ABD")));
            String gridStatus = "true";
            String socMin = "30"; //預設SOC最小值 = 30

            // gridStatus becomes "false" if any entry has a GS other than "0", and a missing GS
            // reads as "null". socMin takes SM from the last entry whose IMS is "0", so later
            // entries override earlier ones.
            for (Map<String, Object> abnormalInfoTemp : abnormalInfoTempList) {
                if (!"0".equalsIgnoreCase(String.valueOf(abnormalInfoTemp.get("GS"))))
                    gridStatus = "false";
                if ("0".equalsIgnoreCase(String.valueOf(abnormalInfoTemp.get("IMS"))))
                    socMin = String.valueOf(abnormalInfoTemp.get("SM"));
            }

            // Only digit-only text is kept. A missing SM ("null"), an empty value or text such as
            // "30.5" falls back to "30".
            if ("null".equalsIgnoreCase(socMin) || socMin.isEmpty() || !(InputValidator.matches("^[0-9]*$", socMin)))
                socMin = "30";

            // An empty ABD list also counts as grid down, so "true" needs at least one entry and
            // every GS equal to "0".
            if (abnormalInfoTempList.isEmpty()){
                gridStatus = "false";
            }

            // Demo mode overwrites four energy values with fixed figures after they have been
            // read.
            if (BaseApplication.getApStorageInfo().getDemoFlag()) {
                todayConsumedEnergy = "96.62";
                todayProducedEnergy = "3.58";
                totalCO2 = "110.8";
                totalProducedEnergy = "110.8";
            }
            // Every value in the row is a String, including the 0/1 flags, so consumers compare
            // text such as "1".
            Map<String, String> currentLine = new HashMap<>();
            currentLine.put("ecuId", BaseApplication.getApStorageInfo().getCurrentDeviceId());
            // The time comes from the application extras, not from the summary. A missing entry
            // reaches convertDate as the text "null".
            String dateTime = String.valueOf(BaseApplication.getExtras().get("time"));
            currentLine.put("lastTime", DateUtils.convertDate(dateTime, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss"));

            currentLine.put("totalCo2", totalCO2);
            currentLine.put("operatingMode", String.valueOf(lastSummary.get(0).get("MODE")));
            // SSOC is turned to text and handed to divideFormattedOr with "--" as the fallback.
            currentLine.put("soc", ParseUtils.divideFormattedOr(String.valueOf(lastSummary.get(0).get("SSOC")), 1, 1, "--"));
            currentLine.put("inverterPower", inverterPower);
            currentLine.put("operatingLoad", operatingLoadDisplay);
            currentLine.put("pvPower", pvPowerDisplay);
            currentLine.put("apStoragePower", apStoragePower);
            currentLine.put("toGridPower", toGridPowerDisplay);
            currentLine.put("fromGridPower", fromGridPowerDisplay);
            currentLine.put("lines0", String.valueOf(lines0));
            currentLine.put("lines1", String.valueOf(lines1));
            currentLine.put("lines2", String.valueOf(lines2));
            currentLine.put("lines3", String.valueOf(lines3));
            currentLine.put("lines4", String.valueOf(lines4));
            currentLine.put("lines5", String.valueOf(lines5));
            currentLine.put("lines6", String.valueOf(lines6));

            currentLine.put("todayDischargeEnergy", todayDischargeEnergy);
            currentLine.put("todayChargeEnergy", todayChargeEnergy);
            currentLine.put("todayProducedEnergy", todayProducedEnergy);
            currentLine.put("todayConsumedEnergy", todayConsumedEnergy);
            currentLine.put("todayExportedEnergy", todayExportedEnergy);
            currentLine.put("todayImportedEnergy", todayImportedEnergy);
            currentLine.put("totalProducedEnergy", totalProducedEnergy);
            currentLine.put("totalConsumedEnergy", totalConsumedEnergy);

            // The row carries the status after normalisation, so a missing one appears as "-1".
            currentLine.put("STA", status);
            currentLine.put("gridStatus", gridStatus);
            // selfUsedPercent appears only in rows from this handler.
            currentLine.put("selfUsedPercent", ParseUtils.toPlainNumberStringOr(lastSummary.get(0).get("selfUsedPercent"), "--"));
            currentLine.put("socMinimum", socMin);
            // The buzzer values fall back to "0", not "--".
            currentLine.put("BUZ",  ParseUtils.toPlainNumberStringOr(lastSummary.get(0).get("BUZ"), "0"));
            currentLine.put("BUZAlarm1", ParseUtils.toPlainNumberStringOr(lastSummary.get(0).get("BUZAlarm1"), "0"));
            currentLine.put("BUZAlarm2", ParseUtils.toPlainNumberStringOr(lastSummary.get(0).get("BUZAlarm2"), "0"));
            currentLine.put("BUZAlarm3", ParseUtils.toPlainNumberStringOr(lastSummary.get(0).get("BUZAlarm3"), "0"));


            resultList.add(currentLine);
            // The mode and minimum SOC are written to the shared ApStorageInfo on every non-empty
            // call, before the row is posted.
            BaseApplication.getApStorageInfo().setStorageOperatingMode(String.valueOf(lastSummary.get(0).get("MODE")));
            BaseApplication.getApStorageInfo().setSocMin(socMin);
            // postValue delivers on the main thread later. If two rows are posted before delivery,
            // only the last one reaches observers.
            this.resultList.postValue(resultList);
        }
    }

    /**
     * Builds the same row shape from a summary-style record, with named power keys, STA and MOD,
     * and per-kind energies in an SD list. Null or empty input posts nothing.
     */
    public void onStorageSummaryData(List<Map<String,Object>> lastSummary){
        if (lastSummary != null && !lastSummary.isEmpty()) {
            List<Map<String, String>> resultList = new ArrayList<>();
            String status = "-1";
            // As in the status handler, a missing or empty STA leaves "-1", so all flags stay 0.
            if (lastSummary.get(0).get("STA") != null && !String.valueOf(lastSummary.get(0).get("STA")).isEmpty()) {
                status = ParseUtils.toPlainNumberStringOr(lastSummary.get(0).get("STA"), "-1");
            }

            // The inverter power here comes from PVPower when the status is "0". Any other status
            // shows "0".
            String inverterPower = "0".equals(status)?ParseUtils.toPlainNumberStringOr(lastSummary.get(0).get("PVPower"), "--"):"0";
            // The sign is stripped before display. A missing or unparseable value shows here as
            // "--".
            String apStoragePower = ParseUtils.toPlainNumberStringOr(absoluteValueText(lastSummary.get(0).get("APStoragePower")), "--");
            // These values fall back to "0" for the flag logic. The display copies further down
            // use "--".
            String operatingLoad = ParseUtils.toPlainNumberStringOr(lastSummary.get(0).get("OperatingLoad"), "0");
            String pvPower = ParseUtils.toPlainNumberStringOr(lastSummary.get(0).get("PVPower"), "0");
            String toGridPower = ParseUtils.toPlainNumberStringOr(lastSummary.get(0).get("ToGridPower"), "0");
            String fromGridPower = ParseUtils.toPlainNumberStringOr(lastSummary.get(0).get("FromGridPower"), "0");

            // 0/1 flags for the lines0..lines6 entries, chosen from the power values and the status
            int lines0 = 0;
            int lines1 = 0;
            int lines2 = 0;
            int lines3 = 0;
            int lines4 = 0;
            int lines5 = 0;
            int lines6 = 0;

            // This is the same decision tree as in onStorageStatusData, and the same inputs give
            // the same seven flags. Only the order of some assignments differs.
            if (!"--".equals(operatingLoad) && !"--".equals(pvPower) && !"--".equals(toGridPower) && !"--".equals(fromGridPower)) {
                double pv = Double.parseDouble(pvPower);
                double ts = Double.parseDouble(toGridPower);
                if (pv > 0.0D) {
                    // Example: PVPower 500, ToGridPower 200, FromGridPower 0, OperatingLoad 500
                    // and status 0. PV equals the load, so only lines2 and lines6 are set.
                    if (ts != 0.0D && Double.parseDouble(fromGridPower) == 0.0D) {
                        int index = Integer.parseInt(status);
                        if (index == 0) {
                            if (Double.parseDouble(operatingLoad) == 0.0D) {
                                lines0 = 1;
                                lines6 = 1;
                            } else if (Double.parseDouble(operatingLoad) > 0.0D) {
                                if (Double.parseDouble(pvPower) > Double.parseDouble(operatingLoad)) {
                                    lines0 = 1;
                                    lines2 = 1;
                                    lines6 = 1;
                                } else if (Double.parseDouble(pvPower) == Double.parseDouble(operatingLoad)) {
                                    lines2 = 1;
                                    lines6 = 1;
                                } else if (Double.parseDouble(pvPower) < Double.parseDouble(operatingLoad)) {
                                    lines5 = 1;
                                    lines2 = 1;
                                    lines6 = 1;
                                }
                            }
                        } else if (index == 1) {
                            if (Double.parseDouble(operatingLoad) == 0.0D) {
                                lines0 = 1;
                                lines1 = 1;
                            } else if (Double.parseDouble(operatingLoad) > 0.0D) {
                                lines0 = 1;
                                lines1 = 1;
                                lines2 = 1;
                            }
                        } else if (index == 2 || index == 3) {
                            if (Double.parseDouble(operatingLoad) == 0.0D) {
                                lines0 = 1;
                            } else if (Double.parseDouble(operatingLoad) > 0.0D) {
                                lines0 = 1;
                                lines2 = 1;
                            }
                        }
                    } else if (ts == 0.0D && Double.parseDouble(fromGridPower) == 0.0D) {
                        int index = Integer.parseInt(status);
                        if (index == 0) {
                            if (Double.parseDouble(operatingLoad) != 0.0D) {
                                lines5 = 1;
                                lines2 = 1;
                            }
                        } else if (index == 1) {
                            if (Double.parseDouble(operatingLoad) == 0.0D) {
                                lines1 = 1;
                            } else if (Double.parseDouble(operatingLoad) > 0.0D) {
                                lines1 = 1;
                                lines2 = 1;
                            }
                        } else if (index == 2 || index == 3) {
                            lines2 = 1;
                        }
                    } else if (ts == 0.0D && Double.parseDouble(fromGridPower) != 0.0D) {
                        // Import with positive PV. Status 0 sets lines2, lines3 and lines5, and
                        // statuses 2 and 3 set lines2 and lines3.
                        int index = Integer.parseInt(status);
                        if (index == 0) {
                            lines5 = 1;
                            lines2 = 1;
                            lines3 = 1;
                        } else if (index == 1) {
                            if (Double.parseDouble(operatingLoad) > Double.parseDouble(pvPower)) {
                                lines2 = 1;
                                lines3 = 1;
                                lines4 = 1;
                            } else if (Double.parseDouble(operatingLoad) == Double.parseDouble(pvPower)) {
                                lines2 = 1;
                                lines4 = 1;
                            } else if (Double.parseDouble(operatingLoad) == 0.0D) {
                                lines1 = 1;
                                lines4 = 1;
                            } else if (Double.parseDouble(operatingLoad) > 0.0D) {
                                lines1 = 1;
                                lines2 = 1;
                                lines4 = 1;
                            }
                        } else if (index == 2 || index == 3) {
                            lines2 = 1;
                            lines3 = 1;
                        }
                    }
                } else {
                    // With PV at or below zero, only export with status 0, no flow with status 0
                    // and a nonzero load, or import can set any flag.
                    int index;
                    if (ts != 0.0D && Double.parseDouble(fromGridPower) == 0.0D) {
                        if (Integer.parseInt(status) == 0) {
                            lines5 = Double.parseDouble(operatingLoad) != 0.0D ? 1 : 0;
                            lines6 = 1;
                        }
                    } else if (ts == 0.0D && Double.parseDouble(fromGridPower) == 0.0D) {
                        if (Integer.parseInt(status) == 0 && Double.parseDouble(operatingLoad) != 0.0D) {
                            lines5 = 1;
                        }
                    } else if (ts == 0.0D && Double.parseDouble(fromGridPower) != 0.0D) {
                        index = Integer.parseInt(status);
                        if (index == 0) {
                            lines5 = 1;
                            lines3 = 1;
                        } else if (index == 1) {
                            if (Double.parseDouble(operatingLoad) == 0.0D) {
                                lines4 = 1;
                            } else if (Double.parseDouble(operatingLoad) > 0.0D) {
                                lines3 = 1;
                                lines4 = 1;
                            }
                        } else if (index == 2 || index == 3) {
                            lines3 = 1;
                        }
                    }
                }
            }

            String operatingLoadDisplay = ParseUtils.toPlainNumberStringOr(lastSummary.get(0).get("OperatingLoad"), "--");
            String pvPowerDisplay = ParseUtils.toPlainNumberStringOr(lastSummary.get(0).get("PVPower"), "--");
            String toGridPowerDisplay = ParseUtils.toPlainNumberStringOr(lastSummary.get(0).get("ToGridPower"), "--");
            String fromGridPowerDisplay = ParseUtils.toPlainNumberStringOr(lastSummary.get(0).get("FromGridPower"), "--");
            // If SD has no entry for a kind, that energy keeps "0". Only a present but unreadable
            // value gives "--".
            String todayExportedEnergy = "0";
            String todayImportedEnergy = "0";
            String todayProducedEnergy = "0";
            String todayConsumedEnergy = "0";
            String todayDischargeEnergy = "0";
            String todayChargeEnergy = "0";
            String totalProducedEnergy = "0";
            String totalConsumedEnergy = "0";
            String totalCO2 = "0";

            // SD is turned to text with String.valueOf and parsed into maps. Each map's FL picks
            // which energy its DE value fills.
            List<Map<String, Object>> todayDailyTempList = ParseUtils.parseObjectMapList(String.valueOf(lastSummary.get(0).get("SD")));

            // Later entries with the same FL overwrite earlier ones. An FL that is missing (read
            // as "null") or not one of 0 to 5 is skipped.
            for (Map<String, Object> todayDailyTemp : todayDailyTempList) {
                switch (String.valueOf(todayDailyTemp.get("FL"))) {
                    case "0":
                        todayDischargeEnergy = ParseUtils.toPlainNumberStringOr(todayDailyTemp.get("DE"), "--");
                        break;
                    case "1":
                        todayChargeEnergy = ParseUtils.toPlainNumberStringOr(todayDailyTemp.get("DE"), "--");
                        break;
                    case "2":
                        // FL "2" also gives the total produced energy from TE, and totalCO2 is
                        // derived from that total.
                        todayProducedEnergy = ParseUtils.toPlainNumberStringOr(todayDailyTemp.get("DE"), "--");
                        totalProducedEnergy = ParseUtils.toPlainNumberStringOr(todayDailyTemp.get("TE"), "--");
                        if(!"--".equalsIgnoreCase(totalProducedEnergy)){
                            // Worked example: a TE of 136 gives 136 / 1.36, shown as "100.0". When
                            // TE is "--", totalCO2 keeps its previous value, which is "0" by
                            // default.
                            totalCO2 = String.valueOf(Double.parseDouble(totalProducedEnergy) / 1.36);
                        }
                        continue;
                    case "3":
                        // FL "3" fills both today's and the total consumed energy from DE and TE.
                        todayConsumedEnergy = ParseUtils.toPlainNumberStringOr(todayDailyTemp.get("DE"), "--");
                        totalConsumedEnergy = ParseUtils.toPlainNumberStringOr(todayDailyTemp.get("TE"), "--");
                        continue;
                    case "4":
                        todayExportedEnergy = ParseUtils.toPlainNumberStringOr(todayDailyTemp.get("DE"), "--");
                        break;
                    case "5":
                        todayImportedEnergy = ParseUtils.toPlainNumberStringOr(todayDailyTemp.get("DE"), "--");
                        break;
                    default:
                        continue;
                }
                ParseUtils.toPlainNumberStringOr(todayDailyTemp.get("TE"), "--");
            }

            // Same ABD rules as above: any GS other than "0", or an empty list, makes gridStatus
            // "false", and the last entry with IMS "0" supplies socMin.
            List<Map<String, Object>> abnormalInfoTempList = ParseUtils.parseObjectMapList(String.valueOf(lastSummary.get(0).get("ABD")));
            String gridStatus = "true";
            String socMin = "30"; //預設SOC最小值 = 30

            for (Map<String, Object> abnormalInfoTemp : abnormalInfoTempList) {
                if (!"0".equalsIgnoreCase(String.valueOf(abnormalInfoTemp.get("GS"))))
                    gridStatus = "false";
                if ("0".equalsIgnoreCase(String.valueOf(abnormalInfoTemp.get("IMS"))))
                    socMin = String.valueOf(abnormalInfoTemp.get("SM"));
            }

            // Only digit-only text is kept as socMin. Anything else becomes "30".
            if ("null".equalsIgnoreCase(socMin) || socMin.isEmpty() || !(InputValidator.matches("^[0-9]*$", socMin)))
                socMin = "30";

            if (abnormalInfoTempList.isEmpty()){
                gridStatus = "false";
            }

            // Demo mode replaces four values after the SD parsing, so a CO2 figure derived from SD
            // is discarded.
            if (BaseApplication.getApStorageInfo().getDemoFlag()) {
                totalCO2 = "110.8";
                todayProducedEnergy = "3.58";
                todayConsumedEnergy = "96.62";
                totalProducedEnergy = "110.8";
            }
            Map<String, String> currentLine = new HashMap<>();
            currentLine.put("ecuId", BaseApplication.getApStorageInfo().getCurrentDeviceId());
            // The time comes from the application extras, formatted with the same pattern on input
            // and output.
            String dateTime = String.valueOf(BaseApplication.getExtras().get("time"));
            currentLine.put("lastTime", DateUtils.convertDate(dateTime, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss"));

            currentLine.put("totalCo2", totalCO2);
            // The mode is read from MOD here, against MODE in the status handler. A missing key
            // gives the text "null".
            currentLine.put("operatingMode", String.valueOf(lastSummary.get(0).get("MOD")));
            // SOC is turned to text and handed to divideFormattedOr with "--" as the fallback.
            currentLine.put("soc", ParseUtils.divideFormattedOr(String.valueOf(lastSummary.get(0).get("SOC")), 1, 1, "--"));
            currentLine.put("inverterPower", inverterPower);
            currentLine.put("operatingLoad", operatingLoadDisplay);
            currentLine.put("pvPower", pvPowerDisplay);
            currentLine.put("apStoragePower", apStoragePower);
            currentLine.put("toGridPower", toGridPowerDisplay);
            currentLine.put("fromGridPower", fromGridPowerDisplay);
            currentLine.put("lines0", String.valueOf(lines0));
            currentLine.put("lines1", String.valueOf(lines1));
            currentLine.put("lines2", String.valueOf(lines2));
            currentLine.put("lines3", String.valueOf(lines3));
            currentLine.put("lines4", String.valueOf(lines4));
            currentLine.put("lines5", String.valueOf(lines5));
            currentLine.put("lines6", String.valueOf(lines6));



            currentLine.put("todayDischargeEnergy", todayDischargeEnergy);
            currentLine.put("todayChargeEnergy", todayChargeEnergy);
            currentLine.put("todayProducedEnergy", todayProducedEnergy);
            currentLine.put("todayConsumedEnergy", todayConsumedEnergy);
            currentLine.put("todayExportedEnergy", todayExportedEnergy);
            currentLine.put("todayImportedEnergy", todayImportedEnergy);
            currentLine.put("totalProducedEnergy", totalProducedEnergy);
            currentLine.put("totalConsumedEnergy", totalConsumedEnergy);

            currentLine.put("STA", status);
            currentLine.put("gridStatus", gridStatus);
            // This row has no selfUsedPercent key, so observers of resultList must cope with it
            // being absent.
            currentLine.put("socMinimum", socMin);
            currentLine.put("BUZ",  ParseUtils.toPlainNumberStringOr(lastSummary.get(0).get("BUZ"), "0"));
            currentLine.put("BUZAlarm1", ParseUtils.toPlainNumberStringOr(lastSummary.get(0).get("BUZAlarm1"), "0"));
            currentLine.put("BUZAlarm2", ParseUtils.toPlainNumberStringOr(lastSummary.get(0).get("BUZAlarm2"), "0"));
            currentLine.put("BUZAlarm3", ParseUtils.toPlainNumberStringOr(lastSummary.get(0).get("BUZAlarm3"), "0"));

            resultList.add(currentLine);
            // The shared ApStorageInfo is updated before posting, the same as in the status
            // handler.
            BaseApplication.getApStorageInfo().setStorageOperatingMode(String.valueOf(lastSummary.get(0).get("MOD")));
            BaseApplication.getApStorageInfo().setSocMin(socMin);
            this.resultList.postValue(resultList);
        }
    }

    /**
     * postValue lets this be called off the main thread. A value posted and then replaced before
     * delivery is never seen by observers.
     */
    public void setSecondaryResolve(StorageCommunicationResolve new_Resolve){
        this.secondaryResolve.postValue(new_Resolve);
    }

    /**
     * The argument is posted unchanged as the status message text.
     */
    public void setStatusMessage(String new_id){
        this.statusMessage.postValue(new_id);
    }

    public void setAlertMessage(String alertMessage){
        this.alertMessage.postValue(alertMessage);
    }

    /**
     * The resolve object is posted unchanged, and observers of getPrimaryResolve receive the same
     * reference.
     */
    public void setPrimaryResolve(StorageCommunicationResolve new_Resolve){
        this.primaryResolve.postValue(new_Resolve);
    }

    /**
     * Any failure yields "--". A null value trips requireNonNull, and unparseable text throws
     * NumberFormatException; both are RuntimeExceptions and are caught. Otherwise the sign is
     * dropped, so "-1.5" gives "1.5".
     */
    private String absoluteValueText(Object value) {
        double number = 0.0D;

        try {
            number = Double.parseDouble(String.valueOf(Objects.requireNonNull(value)));
        } catch (RuntimeException ignored) {
            return "--";
        }

        // The absolute value is printed in Java double form, so "-200" becomes "200.0" before
        // toPlainNumberStringOr formats it.
        return String.valueOf(Math.abs(number));
    }
}
