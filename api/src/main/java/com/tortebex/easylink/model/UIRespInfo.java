package com.tortebex.easylink.model;

/** What the customer answered on a page: the widget and its value. */
public class UIRespInfo {
    private String widgetName;
    private String value;

    public String getWidgetName() {
        return widgetName;
    }

    public void setWidgetName(String widgetName) {
        this.widgetName = widgetName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
