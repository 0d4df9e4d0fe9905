package com.tortebex.easylink.model;

/** One widget of a page shown on the reader, with its text. */
public class ShowPageInfo {
    private final String widgetName;
    private final String text;

    public ShowPageInfo(String widgetName, String text) {
        this.widgetName = widgetName;
        this.text = text;
    }

    public String getWidgetName() {
        return widgetName;
    }

    public String getText() {
        return text;
    }
}
