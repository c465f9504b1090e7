/*
 * Reads access-point (APN) entries from the telephony carriers content provider for the operator
 * of the inserted SIM. getApnList is the entry point. It stores the context and TelephonyManager
 * on its first call, builds an mcc/mnc selection from the SIM operator number, queries the
 * matching row ids, and builds one ApnInfo per id. Each instance fills its fields by querying its
 * own row through update, which can be called again later to refresh the same object. Instances
 * come only from getApnList, which sets the static context that both lookups read.
 */
package com.sec.analytics.data.collection.telephony;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.sec.analytics.data.collection.SyncDataCollector;
import com.sec.analytics.data.collection.adapterlayer.UtilsAdapter;

import java.util.ArrayList;
import java.util.List;

public class ApnInfo implements SyncDataCollector {
    /**
     * Set on the first getApnList call and kept afterwards. Contexts passed on later calls are
     * ignored.
     */
    private static Context mContext;
    private static TelephonyManager mTelephonyManager;
    private String apn;
    private int authType;
    private long id;
    private String mcc;
    private String mmsPort;
    private String mmsProxy;
    private String mmsc;
    private String mnc;
    private String name;
    private String password;
    private int port;
    private String proxy;
    private String server;
    private String type;
    private String user;

    /**
     * Column names and URIs of the telephony carriers provider. The queries below spell the same
     * column names as string literals.
     */
    private static final class Carriers {
        public static final String APN = "apn";
        public static final String AUTH_TYPE = "authtype";
        public static final Uri CONTENT_URI = Uri.parse("content://telephony/carriers");
        public static final String CURRENT = "current";
        public static final String DEFAULT_SORT_ORDER = "name ASC";
        public static final String ID = "_id";
        public static final String MCC = "mcc";
        public static final String MMSC = "mmsc";
        public static final String MMSPORT = "mmsport";
        public static final String MMSPROXY = "mmsproxy";
        public static final String MNC = "mnc";
        public static final String NAME = "name";
        public static final String NUMERIC = "numeric";
        public static final String PASSWORD = "password";
        public static final String PORT = "port";
        public static final String PREFERAPN_APN_ID = "apn_id";
        public static final Uri PREFERAPN_URI = Uri.parse("content://telephony/carriers/preferapn");
        public static final String PROXY = "proxy";
        public static final String SERVER = "server";
        public static final String TYPE = "type";
        public static final String USER = "user";
    }

    /**
     * Returns null when the SIM state is unknown or absent, or when the operator number is missing
     * or shorter than five characters. getApnList treats null as meaning there are no APNs.
     */
    private static String getApnListConditionStr() {
        String selection;
        // SIM state 0 is unknown, 1 is absent
        if (mTelephonyManager.getSimState() != 0 && mTelephonyManager.getSimState() != 1) {
            String numeric = UtilsAdapter.getSystemProperty("gsm.sim.operator.numeric");
            selection = null;
            if (numeric != null && numeric.length() > 4) {
                // The first three digits become mcc and the rest become mnc. For example, "310260"
                // gives mcc "310" and mnc "260", and "23415" gives mnc "15". The selection then
                // reads mcc = "310" AND mnc = "260".
                String mcc = numeric.substring(0, 3);
                String mnc = numeric.substring(3);
                if (mcc != null && mnc != null) {
                    selection = "mcc = \"" + mcc + "\" AND mnc = \"" + mnc + "\"";
                }
            }
        } else {
            selection = null;
        }
        return selection;
    }

    /**
     * A missing column or a read failure is logged as a stack trace and turned into an empty
     * string. A null value also becomes an empty string, so callers never get null. An empty _id
     * makes Long.parseLong throw, and the callers' catch blocks absorb that exception.
     */
    private static String getColumnValue(String columnName, Cursor cursor) {
        String result = "";
        try {
            result = cursor.getString(cursor.getColumnIndexOrThrow(columnName));
            if (result == null) {
                return "";
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null when no selection could be built, or when the query yields no cursor or no
     * rows. Otherwise it returns one entry per matching id. If an exception occurs partway through
     * the loop, it is logged and the list built so far is returned.
     */
    public static List<ApnInfo> getApnList(Context context) {
        if (mContext == null) {
            mContext = context;
            mTelephonyManager = (TelephonyManager) mContext.getSystemService("phone");
        }
        Cursor cursor = null;
        List<ApnInfo> apnList = null;
        // Only ids are fetched here, because each ApnInfo loads its full row itself.
        String[] columns = {"_id"};
        String selection = getApnListConditionStr();
        if (selection == null) {
            return null;
        }
        try {
            cursor = mContext.getContentResolver().query(Carriers.CONTENT_URI, columns, selection, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                apnList = new ArrayList<>();
                do {
                    long apnId = Long.parseLong(getColumnValue("_id", cursor));
                    ApnInfo apnInfo = new ApnInfo(apnId);
                    apnInfo.update();
                    apnList.add(apnInfo);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on both success and failure, so the cursor is closed either way.
            if (cursor != null) {
                cursor.close();
            }
        }
        return apnList;
    }

    /**
     * Fields start as empty strings, with -1 for id, port and authType, so any field the row lacks
     * keeps a recognisable value. The id is assigned last, then update loads the row.
     */
    private ApnInfo(long i) {
        this.id = -1;
        this.name = "";
        this.apn = "";
        this.mcc = "";
        this.mnc = "";
        this.user = "";
        this.server = "";
        this.password = "";
        this.proxy = "";
        this.port = -1;
        this.mmsProxy = "";
        this.mmsPort = "";
        this.mmsc = "";
        this.type = "";
        this.authType = -1;
        this.id = i;
        update();
    }

    public long getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getApn() {
        return this.apn;
    }

    public String getMcc() {
        return this.mcc;
    }

    public String getMnc() {
        return this.mnc;
    }

    public String getUser() {
        return this.user;
    }

    public String getServer() {
        return this.server;
    }

    public String getPassword() {
        return this.password;
    }

    public String getProxy() {
        return this.proxy;
    }

    public int getPort() {
        return this.port;
    }

    public String getMmsProxy() {
        return this.mmsProxy;
    }

    public String getMmsPort() {
        return this.mmsPort;
    }

    public String getMmsc() {
        return this.mmsc;
    }

    public String getType() {
        return this.type;
    }

    public int getAuthType() {
        return this.authType;
    }

    /**
     * Compares every column field, including id, with null handled for each string. The comparison
     * order differs from the declaration order, but each field is checked once.
     */
    public boolean equals(Object obj) {
        boolean equal = true;
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ApnInfo)) {
            return false;
        }
        ApnInfo apnInfo = (ApnInfo) obj;
        if (this.apn == null) {
            if (apnInfo.apn != null) {
                return false;
            }
        } else if (!this.apn.equals(apnInfo.apn)) {
            return false;
        }
        if (this.authType != apnInfo.authType) {
            return false;
        }
        if (this.id != apnInfo.id) {
            return false;
        }
        if (this.mcc == null) {
            if (apnInfo.mcc != null) {
                return false;
            }
        } else if (!this.mcc.equals(apnInfo.mcc)) {
            return false;
        }
        if (this.mmsPort == null) {
            if (apnInfo.mmsPort != null) {
                return false;
            }
        } else if (!this.mmsPort.equals(apnInfo.mmsPort)) {
            return false;
        }
        if (this.mmsProxy == null) {
            if (apnInfo.mmsProxy != null) {
                return false;
            }
        } else if (!this.mmsProxy.equals(apnInfo.mmsProxy)) {
            return false;
        }
        if (this.mmsc == null) {
            if (apnInfo.mmsc != null) {
                return false;
            }
        } else if (!this.mmsc.equals(apnInfo.mmsc)) {
            return false;
        }
        if (this.mnc == null) {
            if (apnInfo.mnc != null) {
                return false;
            }
        } else if (!this.mnc.equals(apnInfo.mnc)) {
            return false;
        }
        if (this.name == null) {
            if (apnInfo.name != null) {
                return false;
            }
        } else if (!this.name.equals(apnInfo.name)) {
            return false;
        }
        if (this.password == null) {
            if (apnInfo.password != null) {
                return false;
            }
        } else if (!this.password.equals(apnInfo.password)) {
            return false;
        }
        if (this.port != apnInfo.port) {
            return false;
        }
        if (this.proxy == null) {
            if (apnInfo.proxy != null) {
                return false;
            }
        } else if (!this.proxy.equals(apnInfo.proxy)) {
            return false;
        }
        if (this.server == null) {
            if (apnInfo.server != null) {
                return false;
            }
        } else if (!this.server.equals(apnInfo.server)) {
            return false;
        }
        if (this.type == null) {
            if (apnInfo.type != null) {
                return false;
            }
        } else if (!this.type.equals(apnInfo.type)) {
            return false;
        }
        if (this.user == null) {
            if (apnInfo.user != null) {
                equal = false;
            }
        } else if (!this.user.equals(apnInfo.user)) {
            equal = false;
        }
        return equal;
    }

    /**
     * Combines the same fields as equals, in the same order. The long id is folded into an int by
     * XORing its high and low halves, the same way Long.hashCode does.
     */
    public int hashCode() {
        return (((((((((((((((((((((((((((((this.apn == null ? 0 : this.apn.hashCode()) + 31) * 31) + this.authType) * 31) + ((int) (this.id ^ (this.id >>> 32)))) * 31) + (this.mcc == null ? 0 : this.mcc.hashCode())) * 31) + (this.mmsPort == null ? 0 : this.mmsPort.hashCode())) * 31) + (this.mmsProxy == null ? 0 : this.mmsProxy.hashCode())) * 31) + (this.mmsc == null ? 0 : this.mmsc.hashCode())) * 31) + (this.mnc == null ? 0 : this.mnc.hashCode())) * 31) + (this.name == null ? 0 : this.name.hashCode())) * 31) + (this.password == null ? 0 : this.password.hashCode())) * 31) + this.port) * 31) + (this.proxy == null ? 0 : this.proxy.hashCode())) * 31) + (this.server == null ? 0 : this.server.hashCode())) * 31) + (this.type == null ? 0 : this.type.hashCode())) * 31) + (this.user != null ? this.user.hashCode() : 0);
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ApnInfo [id=").append(this.id).append(", name=").append(this.name).append(", apn=").append(this.apn).append(", mcc=").append(this.mcc).append(", mnc=").append(this.mnc).append(", user=").append(this.user).append(", server=").append(this.server).append(", password=").append(this.password).append(", proxy=").append(this.proxy).append(", port=").append(this.port).append(", mmsProxy=").append(this.mmsProxy).append(", mmsPort=").append(this.mmsPort).append(", mmsc=").append(this.mmsc).append(", type=").append(this.type).append(", authType=").append(this.authType).append("]");
        return builder.toString();
    }

    /**
     * Ids below 1 skip the lookup and keep their current values. When the query returns no row,
     * the fields also stay unchanged.
     */
    public void update() {
        Cursor cursor = null;
        if (1 <= this.id) {
            try {
                // The row is addressed by appending the id to the carriers URI. For example, id 12
                // adds /12 to the path.
                Uri withAppendedId = ContentUris.withAppendedId(Carriers.CONTENT_URI, this.id);
                cursor = mContext.getContentResolver().query(withAppendedId, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    this.id = Long.parseLong(getColumnValue("_id", cursor));
                    this.name = getColumnValue("name", cursor);
                    this.mcc = getColumnValue("mcc", cursor);
                    this.mnc = getColumnValue("mnc", cursor);
                    this.apn = getColumnValue("apn", cursor);
                    this.user = getColumnValue("user", cursor);
                    this.server = getColumnValue("server", cursor);
                    this.password = getColumnValue("password", cursor);
                    this.proxy = getColumnValue("proxy", cursor);
                    String str = getColumnValue("port", cursor);
                    // An empty port means the column was absent or null, so the default -1 stays.
                    // A non-numeric value makes parseInt throw into the catch, and every field
                    // read after it keeps its previous value.
                    if (!str.isEmpty()) {
                        this.port = Integer.parseInt(str);
                    }
                    this.mmsProxy = getColumnValue("mmsproxy", cursor);
                    this.mmsPort = getColumnValue("mmsport", cursor);
                    this.mmsc = getColumnValue("mmsc", cursor);
                    str = getColumnValue("authtype", cursor);
                    if (!str.isEmpty()) {
                        this.authType = Integer.parseInt(str);
                    }
                    this.type = getColumnValue("type", cursor);
                }
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Throwable th) {
                if (cursor != null) {
                    cursor.close();
                }
                throw th;
            }
        }
    }
}
