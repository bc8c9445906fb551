/*
 * Holds an error code, an error message and a nested object with a boolean state and an installer
 * record of version and url strings. The installer is null when it is not filled, so check it
 * before reading.
 */
package ldq.musicguitartunerdome.bean;

/**
 * 版本检查；state 为 true 表示已是最新
 */
public class VersionResult {
    private int error_code;
    private String error_msg;
    private DataBean data;

    public int getError_code() {
        return error_code;
    }

    public String getError_msg() {
        return error_msg;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private boolean state;
        private InstallerBean installer;

        /**
         * Reads false when the field was never filled.
         */
        public boolean isState() {
            return state;
        }

        public InstallerBean getInstaller() {
            return installer;
        }

        public static class InstallerBean {
            private String version;
            private String url;

            public String getVersion() {
                return version;
            }

            public String getUrl() {
                return url;
            }
        }
    }
}
