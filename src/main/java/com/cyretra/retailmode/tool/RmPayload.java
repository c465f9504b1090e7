package com.cyretra.retailmode.tool;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RmPayload implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String RMFILENAME = RmConstants.RMPAYLOADFILE;

    public String customer;
    public String[] subCustomers;
    public String hashkey;
    public String mainKeyEncText;
    public String masterKeyHash;
    public String devKeyHash;

    public static RmPayload generateRmPayload(Customer customerEntry, String masterKey, String devKey) throws Exception {

        RmPayload rmPayload;
        if ((customerEntry == null) || (customerEntry.mCustomer == null) || (customerEntry.mKey == null)
                || (customerEntry.mDescription == null)) {
            rmPayload = null;
        }
        else {
            rmPayload = new RmPayload();
            rmPayload.customer = customerEntry.mCustomer;
            rmPayload.subCustomers = customerEntry.mSubCustomers;
            rmPayload.hashkey = DigestSha1.SHA1(customerEntry.mKey);
            rmPayload.mainKeyEncText = RmUtil.encrypt(masterKey, customerEntry.mKey);
            rmPayload.masterKeyHash = DigestSha1.SHA1(masterKey);
            rmPayload.devKeyHash = DigestSha1.SHA1(devKey);
        }

        return rmPayload;
    }

    public static List<RmPayload> generateRmPayload(PayloadInfo payload) throws Exception {
        if ((payload == null) || (payload.customerList == null) || (payload.customerList.isEmpty()))
            return null;

        List<Customer> customerEntryList = payload.customerList;
        List<RmPayload> rmPayloadList = new ArrayList<RmPayload>();
        for (int i = 0; i < customerEntryList.size(); i++) {
            RmPayload rmPayload = generateRmPayload(customerEntryList.get(i), payload.masterkey, payload.developerkey);
            if (rmPayload == null)
                return null;
            rmPayloadList.add(rmPayload);
            RmPayload.print(rmPayload);
        }

        return rmPayloadList;
    }

    public static void print(RmPayload rmPayload) {
        if (rmPayload == null) {
            Log.println("RmPayload object is null");
        }
        else {
            Log.println(rmPayload.toString());
        }
    }

    private static String getFileName() {
        return RMFILENAME;
    }

    public static boolean writeToFile(List<RmPayload> rmPayloadList) {
        boolean ret = false;

        if ((rmPayloadList != null) && (getFileName() != null)) {
            Log.println("writeToFile is called...");
            try {
                //working path of java classes is where the java command is being run...
                FileOutputStream fos = new FileOutputStream(getFileName());
                try {
                    ObjectOutputStream out = new ObjectOutputStream(fos);
                    out.writeObject(rmPayloadList);
                    out.close();
                }
                finally {
                    fos.close();
                }
                Log.println("writeToFile is done");
                ret = true;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    @SuppressWarnings("unchecked")
    public static List<RmPayload> readRmPayload() {
        Log.println("readRmPayload is called...");
        List<RmPayload> payloadList = null;
        try {
        	ClassLoader cl = RmPayload.class.getClassLoader();// Load resource from current jar
            InputStream fis = cl.getResourceAsStream(getFileName());
            if (fis == null) {
                Log.println("readRmPayload failed...");
                return null;
            }
            ObjectInputStream in = new ObjectInputStream(fis);
            payloadList = (List<RmPayload>) in.readObject();
            in.close();

            if (payloadList == null || payloadList.isEmpty()) {
            	Log.println("readRmPayload failed...");
                payloadList = null;
            }

        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return payloadList;
    }

    @Override
    public String toString() {

        StringBuffer sb = new StringBuffer();
        sb.append("Customer: " + customer);
        if (subCustomers != null) {
            for (String s : subCustomers) {
                sb.append("\nSubCustomer: " + s);
            }
        }
        sb.append("\nHashKey: " + hashkey);
        sb.append("\nmainKeyEncText: " + mainKeyEncText);
        return sb.toString();
    }
}
