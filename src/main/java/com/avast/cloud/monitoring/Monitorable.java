package com.avast.cloud.monitoring;

/**
 * Something whose health is watched. A higher status code is worse.
 */
public interface Monitorable {

    Status getStatus();

    String getStatusMessage();

    enum Status {
        RUNNING(0), WARMING_UP(1), ERROR(2);

        private final int code;

        Status(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
