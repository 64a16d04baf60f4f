package com.obvalin.model;

import com.obvalin.appdata.Constants;

/**
 * An image or document of a custom field: where it is shown from (a local path or a URL), the
 * URL the server gave for it once uploaded, and where its upload stands.
 */
public class ImageListItem {

    private String imageUrl;
    private String serverUrl;
    private String caption;
    private String captionText;
    private Constants.ActionEvent event = Constants.ActionEvent.NONE;

    public ImageListItem(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * For a document: "path&amp;&amp;name&amp;&amp;mime type".
     */
    public String getCaptionText() {
        return captionText;
    }

    public void setCaptionText(String captionText) {
        this.captionText = captionText;
    }

    public Constants.ActionEvent getEvent() {
        return event;
    }

    public void setEvent(Constants.ActionEvent event) {
        this.event = event;
    }
}
