/*
 * Describes one placed item by id, group, channel and type, together with layout state: angle,
 * spec ids, a selection flag, a main-module flag and a connection-line value. The copy constructor
 * duplicates every field, and toString builds a short "id - channel" label from two of them.
 */
package com.lorsator.emapp.po;

public class Brief implements Cloneable{

    /**
     * The four direction values occupy separate bits, so a combination such as RIGHT | UP = 9
     * stays decodable from connectionLine.
     */
    public static final int CONNECTION_LINE_RIGHT = 1;
    public static final int CONNECTION_LINE_DOWN = 2;
    public static final int CONNECTION_LINE_LEFT = 4;
    public static final int CONNECTION_LINE_UP = 8;

    private String id;
    private String group;
    private String chanel;
    private String type;
    private String dcInfoId = "00000000000000000000000000000000";
    //current panel's angle
    private int angle = 0;
    // panel spec's id
    private String panelInfoId = "00000000000000000000000000000000";
    private int connect_module = 1;
    private boolean isChosen = false;
    /**
     * Starts at 0, meaning none of the direction bits is set.
     */
    private int connectionLine = 0;
    private boolean mainModule = true;
    private String allChanel;

    public Brief() {
    }

    /**
     * Copies each field one by one; the fields are strings and primitives, so the new object
     * shares no mutable state with other. Any field added later must be copied here as well.
     */
    public Brief(Brief other) {
        this.id = other.getId();
        this.group = other.getGroup();
        this.chanel = other.getChanel();
        this.type = other.getType();
        this.dcInfoId = other.getDcInfoId();
        this.angle = other.getAngle();
        this.panelInfoId = other.getPanelInfoId();
        this.allChanel = other.getAllChanel();
        this.connect_module = other.getConnect_module();
        this.isChosen = other.isChosen();
        this.connectionLine = other.getConnectionLine();
        this.mainModule = other.isMainModule();
    }
    public String getAllChanel() {
        return allChanel;
    }

    public int getAngle() {
        return angle;
    }

    public String getChanel() {
        return chanel;
    }

    public int getConnect_module() {
        return connect_module;
    }

    public int getConnectionLine() {
        return connectionLine;
    }

    public String getDcInfoId() {
        return dcInfoId;
    }

    public String getGroup() {
        return group;
    }

    public String getId() {
        return id;
    }

    public String getPanelInfoId() {
        return panelInfoId;
    }

    public String getType() {
        return type;
    }

    public boolean isChosen() {
        return isChosen;
    }

    public boolean isMainModule() {
        return mainModule;
    }

    /**
     * Only id is checked; every other field may still be null or left at its default.
     */
    public boolean isNotNull(){
        return id != null;
    }

    public void setAllChanel(String allChanel) {
        this.allChanel = allChanel;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public void setChanel(String chanel) {
        this.chanel = chanel;
    }

    /**
     * The backing field is named isChosen, while this setter and isChosen() use the shorter name.
     */
    public void setChosen(boolean chosen) {
        isChosen = chosen;
    }

    public void setConnect_module(int connect_module) {
        this.connect_module = connect_module;
    }

    public void setConnectionLine(int connectionLine) {
        this.connectionLine = connectionLine;
    }

    public void setDcInfoId(String dcInfoId) {
        this.dcInfoId = dcInfoId;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMainModule(boolean mainModule) {
        this.mainModule = mainModule;
    }

    public void setPanelInfoId(String panelInfoId) {
        this.panelInfoId = panelInfoId;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // An object without an id prints as an empty string rather than "null".
        if (id == null) {
            return "";
        }
        // A channel of null or "0" is left out, so id "A1" with channel "2" gives "A1 - 2", while
        // with channel "0" it gives just "A1".
        return id+ ((chanel == null || "0".equals(chanel))?"":" - "+chanel);
    }
}
