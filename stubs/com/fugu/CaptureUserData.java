// Stand-in for the chat service's CaptureUserData (com.fugu): the chat user's details, as the app hands them over.
package com.fugu;

public class CaptureUserData {

    private final String userUniqueKey;
    private final String fullName;
    private final String email;
    private final String phoneNumber;
    private final double latitude;
    private final double longitude;

    private CaptureUserData(Builder builder) {
        userUniqueKey = builder.userUniqueKey;
        fullName = builder.fullName;
        email = builder.email;
        phoneNumber = builder.phoneNumber;
        latitude = builder.latitude;
        longitude = builder.longitude;
    }

    public static class Builder {

        private String userUniqueKey;
        private String fullName;
        private String email;
        private String phoneNumber;
        private double latitude;
        private double longitude;

        public Builder userUniqueKey(String userUniqueKey) {
            this.userUniqueKey = userUniqueKey;
            return this;
        }

        public Builder fullName(String fullName) {
            this.fullName = fullName;
            return this;
        }

        public Builder email(String email) {
            this.email = email;
            return this;
        }

        public Builder phoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public Builder latitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder longitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public CaptureUserData build() {
            return new CaptureUserData(this);
        }
    }
}
