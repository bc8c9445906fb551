/*
 * Holds an error code, an error message and one nested user record. The record has identity fields
 * (id, token, phone, nick_name, image, open_id) and profile fields (gender, qinage, age, address,
 * city, from_code). It also has counters (gold, integral, level, min, max, count) and a sign flag.
 * Fields have only getters, so they are filled by reflection. Data is null until then, missing
 * ints read as 0 and a missing sign reads as false.
 */
package ldq.musicguitartunerdome.bean;

/**
 * 用户信息返回 (登录、注册、getuser、modifyuser、usersign、useraction 等)
 */
public class UserResult {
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

    /**
     * Shares many fields with UserBean but not every spelling: nick_name here, nickName there.
     */
    public static class DataBean {
        private int id;
        private String token;
        private String phone;
        private String nick_name;
        private String image;
        private String open_id;
        private int gender;
        private int qinage;
        private int age;
        private String address;
        private String city;
        private String from_code;
        private int gold;
        private int integral;
        /**
         * Level sits beside min and max, but nothing in this class ties them together or checks a
         * range.
         */
        private int level;
        private int min;
        private int max;
        private boolean sign;
        private int count;

        public int getId() {
            return id;
        }

        public String getToken() {
            return token;
        }

        public String getPhone() {
            return phone;
        }

        public String getNick_name() {
            return nick_name;
        }

        public String getImage() {
            return image;
        }

        public String getOpen_id() {
            return open_id;
        }

        public int getGender() {
            return gender;
        }

        public int getQinage() {
            return qinage;
        }

        public int getAge() {
            return age;
        }

        public String getAddress() {
            return address;
        }

        public String getCity() {
            return city;
        }

        public String getFrom_code() {
            return from_code;
        }

        public int getGold() {
            return gold;
        }

        public int getIntegral() {
            return integral;
        }

        public int getLevel() {
            return level;
        }

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }

        public boolean isSign() {
            return sign;
        }

        public int getCount() {
            return count;
        }
    }
}
