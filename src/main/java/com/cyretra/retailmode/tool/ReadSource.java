package com.cyretra.retailmode.tool;

import java.io.File;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ReadSource {

    private static final String ENC_OPTION = "-e";
    private static final String ENC_DEC_OPTION = "-ed";
    private static final String HELP_OPTION = "-help";
    private static final String KEYS_OPTION = "-keys";

    private static final int RM_OPERATION_NONE = 0;
    private static final int RM_OPERATION_ENC = 1;
    private static final int RM_OPERATION_ENC_DEC = 2;

    private static String RM_CUSTOMER = "customer";
    private static String RM_SUBCUSTOMER = "subcustomer";
    private static String RM_CUSTOMER_NAME = "name";
    private static String RM_CUSTOMER_KEY = "key";
    private static String RM_CUSTOMER_DESCRIPTION = "description";
    private static String RM_MASTER_KEY = "masterkey";
    private static String RM_CLOUD_KEY = "cloudkey";
    private static String RM_DEVELOPER_KEY = "developerkey";

    private static int RM_OPERATION_MODE = RmConstants.RM_OPERATION_NATIVE;

    private static int operation = RM_OPERATION_NONE;

    private static String contentFile = null;
    private static String contentOutFile = null;
    private static String keysFile = null;

    private static final String[] OPTIONS = { ENC_OPTION, ENC_DEC_OPTION, KEYS_OPTION };

    public static void main(String[] argv) {
        Log.println();
        Log.println("\t\t\t\t\t RETAILMODE TOOL");
        Log.println();
        int i = 0;

        do {
            if (argv.length == 0) {
                break;
            }

            if (argv[i].startsWith("-") && ReadSource.isValidOption(argv[i])) {
                ReadSource.setOption(argv[i]);
                i++;
            }
            else if (argv[i].startsWith("-") && ReadSource.isHelpOption(argv[i])) {
                break;
            }
            else {
                Log.println("Not valid input. Please refer below tool options ");
                break;
            }

            if (argv.length < 2) {
                break;
            }

            if (argv[i] == null) {
                Log.println("Content file is missing. Please refer below tool options");
                break;
            }

            if (ReadSource.getOption() != RM_OPERATION_NONE) {
                ReadSource.setContentFile(argv[i]);
                i++;
            }

            if ((argv.length > i) && (argv[i] != null) && (argv[i].endsWith(".xml"))) {
                ReadSource.setKeysFile(argv[i]);
                i++;
            }
            else {
                Log.println("Keys file is missing or invalid. Please refer below tool options ");
                break;
            }

            if ((argv.length > i) && (argv[i] != null)) {
                ReadSource.setContentOutFile(argv[i]);
            }
            else {
                Log.println("Output filename is null. Output will overwrite input ");
                ReadSource.setContentOutFile(null);
            }

            Log.println("Payload.txt Generation: ");
            PayloadInfo payload = GetCustomerInfo(ReadSource.getKeysFile());
            if (payload == null) {
                Log.println("Payload.txt generation failed ");
                return;
            }
            try {
                List<RmPayload> rmPayloadList = RmPayload.generateRmPayload(payload);
                if (rmPayloadList == null) {
                    Log.println("Payload.txt generation failed ");
                    return;
                }
                RmPayload.writeToFile(rmPayloadList);
            }
            catch (Exception e) {
                e.printStackTrace();
                return;
            }
            Log.println("Payload.txt Generation success!!! ");

            if (PayloadJarCreator.generate()) {
                Log.println("RmPayload.jar creation success");
            }
            else {
                Log.println("RmPayload.jar creation failed");
                return;
            }

            if (ReadSource.getContentFile() != null) {
                Log.println("Encrypting the content :" + ReadSource.getContentFile());
                if (EncryptedContentCreator.generate(ReadSource.getContentFile(), ReadSource.getContentOutFile(),
                        payload.masterkey)) {
                    Log.println("Encrypting the content suceess: " + ReadSource.getContentFile());
                }
                else {
                    Log.println("Encrypting the content failed: " + ReadSource.getContentFile());
                    return;
                }

                if (ReadSource.operation == RM_OPERATION_ENC_DEC) {
                    String fname;
                    if (ReadSource.getContentOutFile() != null) {
                        fname = ReadSource.getContentOutFile();
                    }
                    else {
                        fname = ReadSource.getContentFile();
                    }

                    Log.println("Decrypting the content :" + fname);
                    if (DecryptedContentCreator.generate(fname, null, payload.masterkey)) {
                        Log.println("Decrypte RetailMedia.zip creation success");
                    }
                    else {
                        Log.println("Decrypte RetailMedia.zip creation failed");
                        return;
                    }
                }

            }

            return;
        } while (true);

        ReadSource.displayToolOption();

    }

    private static void displayToolOption() {

        Log.println();
        Log.println();
        Log.println("Usage    : java -jar rmtool.jar  OPTION INPUT KEYS OUTPUT");
        Log.println("INPUT    : Input file name (e.g RetailMedia.zip)");
        Log.println("KEYS     : File containing the master password and individual carrier passwords(e.g. RetailModeKey.xml). This should be an xml file");
        Log.println("OUTPUT   : Output file name. If its not mention or null output will replace input ");
        Log.println("OPTIONS    ");
        Log.println("  -e\t\tDo only encryption. ");
        Log.println("  -ed\t\tDo both encryption and decryption ");
        Log.println("  -keys\t\tOnly write payload.txt and RmPayload.jar (no INPUT) ");
        Log.println("  -help\t\tHelp ");
        Log.println();
        Log.println();
        System.exit(1);
    }

    private static void setContentFile(String filePath) {
        contentFile = filePath;
    }

    private static void setContentOutFile(String filePath) {
        contentOutFile = filePath;
    }

    private static String getContentOutFile() {
        return contentOutFile;
    }

    private static void setKeysFile(String filePath) {
        keysFile = filePath;
    }

    private static String getContentFile() {
        return contentFile;
    }

    private static String getKeysFile() {
        return keysFile;
    }

    private static void setOption(String option) {
        if (ENC_OPTION.equals(option)) {
            operation = RM_OPERATION_ENC;
        }
        else if (ENC_DEC_OPTION.equals(option)) {
            operation = RM_OPERATION_ENC_DEC;
        }
    }

    private static int getOption() {
        return operation;
    }

    private static boolean isValidOption(String testString) {
        boolean found = false;
        for (String option : OPTIONS) {
            if (option.equals(testString)) {
                found = true;
                break;
            }
        }
        return found;
    }

    private static boolean isHelpOption(String testString) {
        return (HELP_OPTION.equals(testString));
    }

    private static PayloadInfo GetCustomerInfo(String filePath) {
        PayloadInfo payload = new PayloadInfo();
        List<Customer> customerList = payload.customerList;
        Document doc;
        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities from the keys file
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            doc = docBuilder.parse(new File(filePath));

            // Normalize text representation
            doc.getDocumentElement().normalize();
            Log.println("Root element of the doc is " + doc.getDocumentElement().getNodeName());

            // Masterkey begins ////////

            NodeList masterkeyList = doc.getElementsByTagName(RM_MASTER_KEY);
            int totalMasterkey = masterkeyList.getLength();

            if (totalMasterkey != 1) {
                Log.println("Master key validation error");
                payload = null;
            }
            else {
                Element masterkeyElement = (Element) masterkeyList.item(0);

                NodeList masterkeyFNList = masterkeyElement.getChildNodes();
                payload.masterkey = masterkeyFNList.item(0).getNodeValue().trim();

                // Developerkey begins ////////

                NodeList developerkeyList = doc.getElementsByTagName(RM_DEVELOPER_KEY);
                int totalDeveloperkey = developerkeyList.getLength();

                if (totalDeveloperkey != 1) {
                    Log.println("Developer key validation error");
                    payload = null;
                }
                else {
                    Element developerkeyElement = (Element) developerkeyList.item(0);

                    NodeList developerkeyFNList = developerkeyElement.getChildNodes();
                    payload.developerkey = developerkeyFNList.item(0).getNodeValue().trim();

                    // Customer data ///////
                    NodeList listOfPersons = doc.getElementsByTagName(RM_CUSTOMER);
                    int totalPersons = listOfPersons.getLength();
                    Log.println("Total no of customer : " + totalPersons);
                    payload.count = totalPersons;
                    for (int s = 0; s < listOfPersons.getLength(); s++) {
                        Customer customer = new Customer();
                        Node firstPersonNode = listOfPersons.item(s);
                        if (firstPersonNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element firstPersonElement = (Element) firstPersonNode;

                            // Customer Name
                            NodeList firstNameList = firstPersonElement.getElementsByTagName(RM_CUSTOMER_NAME);
                            Element firstNameElement = (Element) firstNameList.item(0);
                            NodeList textFNList = firstNameElement.getChildNodes();
                            Log.println(" Name : " + textFNList.item(0).getNodeValue().trim());
                            customer.mCustomer = textFNList.item(0).getNodeValue().trim();

                            // Sub customer list
                            customer.mSubCustomers = getSubCustomer(firstPersonElement);

                            // Description
                            NodeList descNameList = firstPersonElement.getElementsByTagName(RM_CUSTOMER_DESCRIPTION);
                            Element descNameElement = (Element) descNameList.item(0);
                            NodeList textLNList = descNameElement.getChildNodes();
                            Log.println(" Description : " + textLNList.item(0).getNodeValue().trim());
                            customer.mDescription = textLNList.item(0).getNodeValue().trim();

                            // key
                            NodeList keyList = firstPersonElement.getElementsByTagName(RM_CUSTOMER_KEY);
                            Element keyElement = (Element) keyList.item(0);
                            NodeList textAgeList = keyElement.getChildNodes();
                            customer.mKey = textAgeList.item(0).getNodeValue().trim();
                            customerList.add(customer);
                        }

                    }
                }
            }
        }
        catch (SAXParseException err) {
            Log.println("** Parsing error" + ", line " + err.getLineNumber() + ", uri " + err.getSystemId());
            Log.println(" " + err.getMessage());
            payload = null;

        }
        catch (SAXException e) {
            Exception x = e;
            if (e.getException() != null)
                x = e.getException();
            x.printStackTrace();
            payload = null;

        }
        catch (Throwable t) {
            t.printStackTrace();
            payload = null;
        }

        return payload;
    }

    private static String[] getSubCustomer(Element customer) {
        String[] subCustomer = null;

        NodeList sub = customer.getElementsByTagName(RM_SUBCUSTOMER);
        if ((sub != null) && (sub.getLength() > 0)) {
            Element firstSubElement = (Element) sub.item(0);
            NodeList names = firstSubElement.getElementsByTagName(RM_CUSTOMER_NAME);

            int totalSubnames = names.getLength();
            Log.println("Total no of sub customer : " + totalSubnames);

            if (totalSubnames > 0) {
                subCustomer = new String[totalSubnames];
                for (int i = 0; i < totalSubnames; i++) {
                    Element nameElement = (Element) names.item(i);
                    NodeList textList = nameElement.getChildNodes();
                    Log.println(" Sub Name : " + textList.item(0).getNodeValue().trim());
                    subCustomer[i] = textList.item(0).getNodeValue().trim();
                }
            }
        }

        return subCustomer;
    }

    public static void setOperationMode(int mode) {
        RM_OPERATION_MODE = mode;
    }

    public static int getOperationMode() {
        return RM_OPERATION_MODE;
    }
}
