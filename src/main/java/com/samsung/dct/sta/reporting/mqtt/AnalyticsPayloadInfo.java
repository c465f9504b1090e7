/*
 * Immutable value holder for analytics payload settings: a QoS level, an optional encoding, a
 * deflated flag and a granularity of SINGLE or MULTIPLE. Equality and hash cover all four fields,
 * so two instances built from the same settings compare equal and can serve as lookup keys.
 */
package com.samsung.dct.sta.reporting.mqtt;

public class AnalyticsPayloadInfo {

    public enum PAYLOAD_ENCODING_TYPE {
        BASE64
    };
    public enum PAYLOAD_GRANULARITY_TYPE {
        SINGLE,
        MULTIPLE
    };

    /**
     * Stored as given; no range check is made on the QoS value.
     */
    private int qos;
    private PAYLOAD_ENCODING_TYPE encoding;
    private boolean deflated;
    private PAYLOAD_GRANULARITY_TYPE granularity;

    public AnalyticsPayloadInfo(int qos, PAYLOAD_ENCODING_TYPE encoding, boolean deflated, PAYLOAD_GRANULARITY_TYPE granularity) {

        this.qos = qos;
        this.encoding = encoding;
        this.deflated = deflated;
        this.granularity = granularity;
    }

    public int getQos() {
        return qos;
    }

    public PAYLOAD_ENCODING_TYPE getEncoding() {
        return encoding;
    }

    public boolean isDeflated() {
        return deflated;
    }

    public PAYLOAD_GRANULARITY_TYPE getGranularity() {
        return granularity;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + ((deflated == true) ? 1231 : 1237);
        result = prime * result + ((encoding == null) ? 0 : encoding.hashCode());
        result = prime * result + ((granularity == null) ? 0 : granularity.hashCode());
        result = prime * result + qos;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AnalyticsPayloadInfo other = (AnalyticsPayloadInfo) obj;
        if (deflated != other.deflated)
            return false;
        // Enum constants are singletons, so identity comparison is enough, and two null fields
        // count as equal.
        if (encoding != other.encoding)
            return false;
        if (granularity != other.granularity)
            return false;
        if (qos != other.qos)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "AnalyticsPayloadInfo [qos=" + qos + ", encoding=" + encoding
                + ", deflated=" + deflated + ", granularity=" + granularity + "]";
    }
}
