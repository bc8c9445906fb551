/*
 * Holds an error code, an error message and a list of shop entries. Each entry carries scalar
 * details (id, name, avatar, vip, level, hours, phone, province, city, address, description) plus
 * two nested lists. One list holds tags, each just an image string. The other holds attachments,
 * each a type, a special_type and a file string. With no setters, every field is filled only by
 * reflection. Lists that are never filled are null, so check them before iterating.
 */
package ldq.musicguitartunerdome.bean;

import java.util.List;

/**
 * 琴馆 (详情和列表)
 */
public class QinGuanDetailResult {
    private int error_code;
    private String error_msg;
    private List<DataBean> data;

    public int getError_code() {
        return error_code;
    }

    public String getError_msg() {
        return error_msg;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private int id;
        private String name;
        private String avatar;
        private int vip;
        private int level;
        private String operation_hours;
        private String tel;
        private String province;
        private String city;
        private String address;
        private String describe;
        /**
         * The capitalised names match keys only as spelled here. Renaming these fields changes
         * which keys fill them, since no name annotation is given.
         */
        private List<ViolinShopTagBean> ViolinShopTag;
        private List<AttachmentBean> Attachment;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getAvatar() {
            return avatar;
        }

        public int getVip() {
            return vip;
        }

        public int getLevel() {
            return level;
        }

        public String getOperation_hours() {
            return operation_hours;
        }

        public String getTel() {
            return tel;
        }

        public String getProvince() {
            return province;
        }

        public String getCity() {
            return city;
        }

        public String getAddress() {
            return address;
        }

        public String getDescribe() {
            return describe;
        }

        public List<ViolinShopTagBean> getViolinShopTag() {
            return ViolinShopTag;
        }

        public List<AttachmentBean> getAttachment() {
            return Attachment;
        }

        public static class ViolinShopTagBean {
            private String image;

            public String getImage() {
                return image;
            }
        }

        /**
         * type 1 图片 (special_type 4 为相册)，type 2 视频
         */
        public static class AttachmentBean {
            private int type;
            private int special_type;
            private String file;

            public int getType() {
                return type;
            }

            public int getSpecial_type() {
                return special_type;
            }

            public String getFile() {
                return file;
            }
        }
    }
}
