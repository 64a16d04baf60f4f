// Stand-in for the chat service's FuguColorConfig (com.fugu): the chat screens' colours, kept by name.
package com.fugu;

import java.util.LinkedHashMap;
import java.util.Map;

public class FuguColorConfig {

    private final Map<String, String> colors;

    private FuguColorConfig(Map<String, String> colors) {
        this.colors = colors;
    }

    public static class Builder {

        private final Map<String, String> colors = new LinkedHashMap<>();

        private Builder put(String name, String color) {
            colors.put(name, color);
            return this;
        }

        public Builder fuguActionBarBg(String color) {
            return put("actionBarBg", color);
        }

        public Builder fuguActionBarText(String color) {
            return put("actionBarText", color);
        }

        public Builder fuguBgMessageYou(String color) {
            return put("bgMessageYou", color);
        }

        public Builder fuguBgMessageFrom(String color) {
            return put("bgMessageFrom", color);
        }

        public Builder fuguPrimaryTextMsgYou(String color) {
            return put("primaryTextMsgYou", color);
        }

        public Builder fuguMessageRead(String color) {
            return put("messageRead", color);
        }

        public Builder fuguPrimaryTextMsgFrom(String color) {
            return put("primaryTextMsgFrom", color);
        }

        public Builder fuguSecondaryTextMsgYou(String color) {
            return put("secondaryTextMsgYou", color);
        }

        public Builder fuguSecondaryTextMsgFrom(String color) {
            return put("secondaryTextMsgFrom", color);
        }

        public Builder fuguTextColorPrimary(String color) {
            return put("textColorPrimary", color);
        }

        public Builder fuguChannelDateText(String color) {
            return put("channelDateText", color);
        }

        public Builder fuguChatBg(String color) {
            return put("chatBg", color);
        }

        public Builder fuguBorderColor(String color) {
            return put("borderColor", color);
        }

        public Builder fuguChatDateText(String color) {
            return put("chatDateText", color);
        }

        public Builder fuguThemeColorPrimary(String color) {
            return put("themeColorPrimary", color);
        }

        public Builder fuguThemeColorSecondary(String color) {
            return put("themeColorSecondary", color);
        }

        public Builder fuguTypeMessageBg(String color) {
            return put("typeMessageBg", color);
        }

        public Builder fuguTypeMessageHint(String color) {
            return put("typeMessageHint", color);
        }

        public Builder fuguTypeMessageText(String color) {
            return put("typeMessageText", color);
        }

        public Builder fuguChannelBg(String color) {
            return put("channelBg", color);
        }

        public FuguColorConfig build() {
            return new FuguColorConfig(colors);
        }
    }
}
