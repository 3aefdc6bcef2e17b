// Stand-in for the QiYu customer-service SDK (com.qiyukf.unicorn.api): the product card sent with a chat.
package com.qiyukf.unicorn.api;

public class ProductDetail {
    private final String title;
    private final String desc;
    private final String note;

    private ProductDetail(Builder builder) {
        title = builder.title;
        desc = builder.desc;
        note = builder.note;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getNote() {
        return note;
    }

    public static class Builder {
        private String title;
        private String desc;
        private String note;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDesc(String desc) {
            this.desc = desc;
            return this;
        }

        public Builder setNote(String note) {
            this.note = note;
            return this;
        }

        public ProductDetail build() {
            return new ProductDetail(this);
        }
    }
}
