/*
 * Holds an error code and a nested object of payment parameters, every one a string. Unlike the
 * sibling results it has no error message field. Gson fills the fields by reflection, since there
 * are no setters.
 */
package ldq.musicguitartunerdome.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 微信支付下单返回
 */
public class PayResult {
    private int error_code;
    private DataBean data;

    public int getError_code() {
        return error_code;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String app_id;
        private String partnerid;
        private String prepay_id;
        private String nonce_str;
        private String timestamp;
        /**
         * The JSON key package is a Java keyword, so it is mapped onto packageX, and getPackage
         * reads it back under the plain name.
         */
        @SerializedName("package")
        private String packageX;
        private String sign;

        public String getApp_id() {
            return app_id;
        }

        public String getPartnerid() {
            return partnerid;
        }

        public String getPrepay_id() {
            return prepay_id;
        }

        public String getNonce_str() {
            return nonce_str;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public String getPackage() {
            return packageX;
        }

        public String getSign() {
            return sign;
        }
    }
}
