/*
 * Lists the supported UI languages, each with a display label in its own language and a locale
 * code string. Callers look up a code from a label through a label-keyed map, or collect the
 * labels of chosen languages in argument order.
 */
package app.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public enum Language {
    ENGLISH("English","en_US"),
    SIMPLIFIED_CHINESE("中文","zh_CN"),
    TRADITIONAL_CHINESE("繁體中文","zh_TW"),
    SPANISH("Español","es_ES"),
    FRENCH("Français","fr_FR"),
    PORTUGUESE("Português","pt_BR"),
    POLISH("Polski","pl"),
    GERMAN("Deutsch","de"),
    CROATIAN("Hrvatski","hr_HR"),
    THAI("ภาษาไทย","th_TH"),
    NORWEGIAN("Norsk","no_NO"),
    /**
     * This code and the next two put an r before the region part, unlike the codes above, so
     * anything that splits codes on the underscore gets a region such as rNL.
     */
    DUTCH("Nederlands","nl_rNL"),
    Finnish("Suomi","fi_rFI"),
    Swedish("Svenska","sv_rSE"),
    ;

    public final String label;
    public final String code;

    Language(String label,String code){
        this.label = label;
        this.code = code;
    }

    /**
     * Builds a new mutable map on every call, keyed by label. The labels are distinct, so all
     * fourteen entries survive.
     */
    public static Map<String,String> localeCodes() {
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put(ENGLISH.label, ENGLISH.code);
        hashMap.put(SIMPLIFIED_CHINESE.label, SIMPLIFIED_CHINESE.code);
        hashMap.put(TRADITIONAL_CHINESE.label, TRADITIONAL_CHINESE.code);
        hashMap.put(SPANISH.label, SPANISH.code);
        hashMap.put(FRENCH.label, FRENCH.code);
        hashMap.put(PORTUGUESE.label, PORTUGUESE.code);
        hashMap.put(POLISH.label, POLISH.code);
        hashMap.put(GERMAN.label, GERMAN.code);
        hashMap.put(CROATIAN.label, CROATIAN.code);
        hashMap.put(THAI.label, THAI.code);
        hashMap.put(NORWEGIAN.label, NORWEGIAN.code);
        hashMap.put(DUTCH.label, DUTCH.code);
        hashMap.put(Finnish.label, Finnish.code);
        hashMap.put(Swedish.label, Swedish.code);
        return hashMap;
    }
    /**
     * Rebuilds the whole map for each lookup. The label must match exactly, so "Deutsch" gives
     * "de", while an unknown label or null gives null.
     */
    public static String codeForLabel(String label){
        return localeCodes().get(label);
    }
    /**
     * Keeps argument order and duplicates. No arguments give an empty list.
     */
    public static ArrayList<String> labelsOf(Language... languages){
        ArrayList<String> list = new ArrayList<>();
        for(Language lang:languages){
            list.add(lang.label);
        }
        return list;
    }
}
