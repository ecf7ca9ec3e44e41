// Stands in for com.google.android.gms.fitness.data.DataSource of Google Play services (play-services-fitness).
package com.google.android.gms.fitness.data;

/** Where fitness data comes from: an app's raw or derived stream of one data type. */
public final class DataSource {
    public static final int TYPE_RAW = 0;
    public static final int TYPE_DERIVED = 1;

    /** Builds a DataSource. */
    public static final class Builder {
        private DataType dataType;
        private int type = -1;
        private String name = "";
        private String appPackageName;

        public Builder setDataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setAppPackageName(String packageName) {
            this.appPackageName = packageName;
            return this;
        }

        public DataSource build() {
            if (dataType == null) throw new IllegalStateException("Must set data type");
            if (type < 0) throw new IllegalStateException("Must set data source type");
            return new DataSource(this);
        }
    }

    /**
     * With no equals or hashCode here, two sources built alike are unequal objects, while Play
     * services' DataSource compares them by stream identifier.
     */
    private final DataType dataType;
    private final int type;
    private final String name;
    private final String appPackageName;

    private DataSource(Builder builder) {
        this.dataType = builder.dataType;
        this.type = builder.type;
        this.name = builder.name;
        this.appPackageName = builder.appPackageName;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return "DataSource{" + (type == TYPE_RAW ? "raw" : "derived") + ":" + dataType.getName() + ":"
                + appPackageName + ":" + name + "}";
    }
}
