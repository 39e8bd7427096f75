/*
 * Holds one parameter name and value pair; both getters return an empty string in place of null,
 * so callers can use the result without a null check.
 */
package com.lorsator.emapp.apStorage.bean;

public class ZalleRioToExcelBean {
    private String parameterName;
    private String parameterValue;

    public ZalleRioToExcelBean(){}
    public ZalleRioToExcelBean(String parameterName,String parameterValue){
        this.parameterName=parameterName;
        this.parameterValue=parameterValue;
    }

    public String getParameter() {
        //无值时返回''
        if(parameterName==null)
            return "";
        return parameterName;
    }

    public String getParameterValue() {
        //无值时返回''
        if(parameterValue==null||parameterValue=="")
            return "";
        return parameterValue;
    }
}
