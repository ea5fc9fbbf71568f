/*
 * Builds the XML request strings this app sends to its server and reads the XML replies it gets
 * back. Each encode method concatenates the same envelope: a root element and a request element
 * holding the escaped username and password, the device id, then requesttype and clientinfo tags,
 * followed by fields specific to that request. Each decode method parses the reply with a DOM
 * parser set up by disableExternalEntities. Most decoders report only whether the success element
 * reads "1"; decodeGetMessages instead turns each messageinfo element into a JSONObject. Every
 * method is static and the class keeps no fields, so calls may come in any order and from any
 * thread.
 */
package com.alvatec.pocketpush;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Class responsible for performing protocol functions
 */
public class Server
{
    /**
     * The class holds no instance state and every member is static, so callers never need an
     * instance.
     */
    public Server()
    {
    }

    // keep the parser from resolving external entities, where the parser supports it
    private static void disableExternalEntities(DocumentBuilderFactory dbf)
    {
        // Each feature is set inside its own try, so a parser that rejects the first feature still
        // gets the second. A rejected feature keeps the parser's default and the exception is
        // dropped.
        try
        {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        }
        catch (Exception e)
        {
        }
        try
        {
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (Exception e)
        {
        }
        // With this set to false, entity reference nodes stay in the DOM rather than being
        // replaced by their replacement text.
        dbf.setExpandEntityReferences(false);
    }

    // escape text for use as XML element content
    private static String escapeXml(Object value)
    {
        // String.valueOf(Object) turns null into the four characters "null", so a null credential
        // is sent as that text instead of throwing.
        String s = String.valueOf(value);
        // The builder's capacity starts at the input length and grows as the escape sequences,
        // which are longer than one character, are appended.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // All five predefined XML entities are replaced, so the result is valid element
            // content. For example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns true only when both the success element and the istest element read exactly "1". A
     * parse error, a missing element or any other value yields false, and the exception is
     * discarded, so a malformed reply looks the same as a reply saying the device is not a test
     * device.
     */
    public static boolean decodeCheckTestDevice(String reply)
    {
        boolean res = false;

        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            disableExternalEntities(dbf);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // StringReader throws on a null reply; the catch below turns that into a false result.
            InputSource xmlSource = new InputSource(new StringReader(reply));
            Document doc = db.parse(xmlSource);

            String tmp = ParseXML.getData(doc,"success");
            // The comparison is exact, so values such as " 1" or "true" count as failure.
            if ((tmp != null) && tmp.equals("1"))
            {
                // istest is read only after success is confirmed. A reply with istest 1 but
                // success 0 still returns false.
                tmp = ParseXML.getData(doc,"istest");
                if ((tmp != null) && tmp.equals("1"))
                    res = true;
            }
        }
        catch (Exception e)
        {
        }
        return res;
    }

    /**
     * Reads text in the local-time pattern that encodeDate writes, and returns null for null or
     * unparseable input. DateFormat.parse(String) needs only a leading match, so the trailing zone
     * name that encodeDate appends is ignored. The time is read in the device's default zone.
     */
    public static Date decodeDate(String str)
    {
        Date d = null;

        try
        {
            // A new formatter is built on every call because SimpleDateFormat is not thread-safe.
            // Locale.US keeps the digits and field parsing independent of the device language.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            d = sdf.parse(str);
        }
        catch (Exception e)
        {
        }
        return d;
    }

    /**
     * Never returns null. The list is empty when the reply fails to parse or success is not "1".
     * If an exception occurs partway through, the messages already built stay in the returned
     * list, and the error is logged.
     */
    public static List<JSONObject> decodeGetMessages(PocketPushApp app,String reply)
    {
        List<JSONObject> msgs = new ArrayList<JSONObject>();

        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            disableExternalEntities(dbf);
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource xmlSource = new InputSource(new StringReader(reply));
            Document doc = db.parse(xmlSource);

            String tmp = ParseXML.getData(doc,"success");
            if ((tmp != null) && tmp.equals("1"))
            {
                // iterate through the messages and parse each one
                NodeList nodes = doc.getElementsByTagName("messageinfo");

                // getElementsByTagName searches the whole document in document order, so
                // messageinfo elements at any depth are collected.
                int len = nodes.getLength();
                for (int i=0;i<len;i++)
                {
                    Node node = nodes.item(i);
                    // Each message gets a fresh object. In most cases the key is the element name
                    // with the prefix payloadmsg_.
                    JSONObject jObject = new JSONObject();

                    jObject.put("payloadmsg_calltoaction",ParseXML.getData(node,"calltoaction"));
                    jObject.put("payloadmsg_category",ParseXML.getData(node,"category"));
                    jObject.put("payloadmsg_channel",ParseXML.getData(node,"channel"));
                    jObject.put("payloadmsg_city",ParseXML.getData(node,"city"));
                    jObject.put("payloadmsg_country",ParseXML.getData(node,"country"));
                    jObject.put("payloadmsg_employeecode",ParseXML.getData(node,"employeecode"));
                    jObject.put("payloadmsg_expirationdate",ParseXML.getData(node,"expirationdate"));
                    jObject.put("payloadmsg_filename",ParseXML.getData(node,"filename"));
                    jObject.put("payloadmsg_fileurl",ParseXML.getData(node,"fileurl"));
                    // The two frequency fields use the getData overload that takes an int, passing
                    // 0. maxpurchases below passes 1, and the test and retract flags pass false.
                    jObject.put("payloadmsg_freqcouponfrequency",ParseXML.getData(node,"freqcouponfrequency",0));
                    jObject.put("payloadmsg_freqcouponnum",ParseXML.getData(node,"freqcouponnum",0));

                    // Some JSON keys differ from their element names: "test" becomes
                    // payloadmsg_istest, "messageid" becomes payloadmsg_msgid, and "messagename"
                    // becomes payloadmsg_msgname.
                    jObject.put("payloadmsg_istest",ParseXML.getData(node,"test",false));

                    jObject.put("payloadmsg_latitude",ParseXML.getData(node,"latitude"));
                    jObject.put("payloadmsg_location",ParseXML.getData(node,"location"));
                    jObject.put("payloadmsg_longitude",ParseXML.getData(node,"longitude"));
                    jObject.put("payloadmsg_managercode",ParseXML.getData(node,"managercode"));
                    jObject.put("payloadmsg_maxpurchases",ParseXML.getData(node,"maxpurchases",1));
                    jObject.put("payloadmsg_modifieddate",ParseXML.getData(node,"modifieddate"));
                    jObject.put("payloadmsg_msgid",ParseXML.getData(node,"messageid"));
                    jObject.put("payloadmsg_msgname",ParseXML.getData(node,"messagename"));
                    jObject.put("payloadmsg_orientation",ParseXML.getData(node,"orientation"));
                    jObject.put("payloadmsg_postalcode",ParseXML.getData(node,"postalcode"));
                    jObject.put("payloadmsg_redemptiontype",ParseXML.getData(node,"redemptiontype"));
                    jObject.put("payloadmsg_redemptionnum",ParseXML.getData(node,"redemptionnum"));
                    // Like istest, retract goes through the boolean overload of getData.
                    jObject.put("payloadmsg_retract",ParseXML.getData(node,"retract",false));
                    jObject.put("payloadmsg_startdate",ParseXML.getData(node,"startdate"));
                    jObject.put("payloadmsg_state",ParseXML.getData(node, "state"));
                    jObject.put("payloadmsg_street",ParseXML.getData(node,"street"));

                    // Messages are added in document order, so list index i matches the i-th
                    // messageinfo element.
                    msgs.add(jObject);
                }
            }
        }
        catch (Exception e)
        {
            // Of all the decoders, this is the only one that logs its failure. The others return
            // false silently.
            app.logError("Server.decodeGetMessages",e);
        }
        return msgs;
    }

    /**
     * Returns true only when success reads exactly "1". Parse errors and null replies give false.
     */
    public static boolean decodeLogCouponPunched(String reply)
    {
        boolean res = false;

        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            disableExternalEntities(dbf);
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource xmlSource = new InputSource(new StringReader(reply));
            Document doc = db.parse(xmlSource);

            String tmp = ParseXML.getData(doc,"success");
            if ((tmp != null) && tmp.equals("1"))
                res = true;
        }
        catch (Exception e)
        {
        }
        return res;
    }

    /**
     * The body matches decodeLogCouponPunched. A change to how success is judged has to be
     * repeated in each of these decoders.
     */
    public static boolean decodeLogCouponRedeemed(String reply)
    {
        boolean res = false;

        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            disableExternalEntities(dbf);
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource xmlSource = new InputSource(new StringReader(reply));
            Document doc = db.parse(xmlSource);

            String tmp = ParseXML.getData(doc,"success");
            if ((tmp != null) && tmp.equals("1"))
                res = true;
        }
        catch (Exception e)
        {
        }
        return res;
    }

    /**
     * Returns true only when the reply parses and success reads exactly "1".
     */
    public static boolean decodeLogMessageDownloaded(String reply)
    {
        boolean res = false;

        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            disableExternalEntities(dbf);
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource xmlSource = new InputSource(new StringReader(reply));
            Document doc = db.parse(xmlSource);

            String tmp = ParseXML.getData(doc,"success");
            if ((tmp != null) && tmp.equals("1"))
                res = true;
        }
        catch (Exception e)
        {
        }
        return res;
    }

    /**
     * Same success check as the other log decoders. Any exception gives false.
     */
    public static boolean decodeLogMessageOpened(String reply)
    {
        boolean res = false;

        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            disableExternalEntities(dbf);
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource xmlSource = new InputSource(new StringReader(reply));
            Document doc = db.parse(xmlSource);

            String tmp = ParseXML.getData(doc,"success");
            if ((tmp != null) && tmp.equals("1"))
                res = true;
        }
        catch (Exception e)
        {
        }
        return res;
    }

    /**
     * Same success check. Unlike decodeGetMessages, nothing is logged on failure.
     */
    public static boolean decodeLogMessageRetracted(String reply)
    {
        boolean res = false;

        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            disableExternalEntities(dbf);
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource xmlSource = new InputSource(new StringReader(reply));
            Document doc = db.parse(xmlSource);

            String tmp = ParseXML.getData(doc,"success");
            if ((tmp != null) && tmp.equals("1"))
                res = true;
        }
        catch (Exception e)
        {
        }
        return res;
    }

    /**
     * Same success check as the log decoders. This is the reply to the updatedevice request built
     * by encodeRegisterDevice.
     */
    public static boolean decodeRegisterDevice(String reply)
    {
        boolean res = false;

        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            disableExternalEntities(dbf);
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource xmlSource = new InputSource(new StringReader(reply));
            Document doc = db.parse(xmlSource);

            String tmp = ParseXML.getData(doc,"success");
            if ((tmp != null) && tmp.equals("1"))
                res = true;
        }
        catch (Exception e)
        {
        }
        return res;
    }

    /**
     * Checks only success. Unlike decodeCheckTestDevice, it does not read the istest element.
     */
    public static boolean decodeRegisterTestDevice(String reply)
    {
        boolean res = false;

        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            disableExternalEntities(dbf);
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource xmlSource = new InputSource(new StringReader(reply));
            Document doc = db.parse(xmlSource);

            String tmp = ParseXML.getData(doc,"success");
            if ((tmp != null) && tmp.equals("1"))
                res = true;
        }
        catch (Exception e)
        {
        }
        return res;
    }

    /**
     * Sends the istest request type with the credentials and device id. The reply goes to
     * decodeCheckTestDevice.
     */
    public static String encodeCheckTestDevice(PocketPushApp app)
    {
        String text;
        // The XML declaration carries no encoding attribute, and no newline follows it.
        text = "<?xml version=\"1.0\"?>";

        text = text+"<alvatec>";
        text = text+"<request>";
        text = text+"<username>"+escapeXml(app.getName())+"</username>";
        text = text+"<password>"+escapeXml(app.getPassword())+"</password>";
        text = text+"<deviceid>"+app.mId+"</deviceid>";
        text = text+"<requesttype>istest</requesttype>";
        text = text+"<clientinfo>istest</clientinfo>";
        text = text+"</request>";
        text = text+"</alvatec>";

        return text;
    }

    /**
     * Stamps the current time, read when this method is called.
     */
    public static String encodeDate()
    {
        return encodeDate(new Date());
    }

    /**
     * Produces pattern text in the device's default zone, then a space and that zone's short name.
     */
    public static String encodeDate(Date date)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
        String text  = sdf.format(date);

        // Calendar.getInstance() uses the default zone, which is the same zone the formatter uses
        // by default. This keeps the suffix consistent with the formatted clock time.
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        // The short name follows daylight saving at that date, as the formatted clock time does.
        // For example, a New York device gives "EDT" in summer and "EST" in winter.
        text = text+" "+tz.getDisplayName(tz.inDaylightTime(date),TimeZone.SHORT,Locale.US);

        return text;
    }

    /**
     * Asks for the message list. The app version and location are optional: if either is
     * unavailable, its elements are left out rather than sent empty.
     */
    public static String encodeGetMessages(PocketPushApp app)
    {
        // get information about the application (name and version)
        PackageManager packageManager = app.getPackageManager();
        String packageName = app.getPackageName();
        String appVersion = null;
        try
        {
            // Looks up the app's own package. Any failure, such as a name-not-found error, leaves
            // appVersion null.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            appVersion = packageInfo.versionName;
        }
        catch (Exception e)
        {
        }

        // get our current location
        PocketPushApp.Place location = app.getLocation();

        String text;
        text = "<?xml version=\"1.0\"?>";

        text = text+"<alvatec>";
        text = text+"<request>";
        text = text+"<username>"+escapeXml(app.getName())+"</username>";
        text = text+"<password>"+escapeXml(app.getPassword())+"</password>";
        text = text+"<deviceid>"+app.mId+"</deviceid>";
        text = text+"<requesttype>getmessages</requesttype>";
        text = text+"<clientinfo>getmessages</clientinfo>";

        // The version text is inserted as returned by the package manager.
        if (appVersion != null)
            text = text+"<appversion>"+appVersion+"</appversion>";

        // Here the coordinates are wrapped in their own deviceinfo element. In
        // encodeRegisterDevice they sit inside that method's larger deviceinfo block.
        if (location != null)
        {
            text = text + "<deviceinfo>";
            // The coordinate fields are appended through Java's default string conversion.
            text = text + "<longitude>" + location.mLongitude + "</longitude>";
            text = text + "<latitude>" + location.mLatitude + "</latitude>";
            text = text + "</deviceinfo>";
        }

        text = text+"</request>";
        text = text+"</alvatec>";

        return text;
    }

    /**
     * Logs a punch on a coupon. punches is sent as grandtotal, and the caller's date is normalised
     * as described below.
     */
    public static String encodeLogCouponPunched(PocketPushApp app,String msgid,int punches,String date)
    {
        String text;

        text = "<?xml version=\"1.0\"?>";

        // The caller's date is parsed and then formatted again, so the value sent gets the
        // time-zone suffix. Text that cannot be parsed is sent as passed, as the redeemed log does.
        Date decoded = decodeDate(date);
        String logdate = (decoded == null) ? date : encodeDate(decoded);

        text = text+"<alvatec>";
        text = text+"<request>";
        text = text+"<username>"+escapeXml(app.getName())+"</username>";
        text = text+"<password>"+escapeXml(app.getPassword())+"</password>";
        text = text+"<deviceid>"+app.mId+"</deviceid>";
        text = text+"<requesttype>messagepunched</requesttype>";
        text = text+"<clientinfo>messagepunched</clientinfo>";

        text = text+"<messageid>"+msgid+"</messageid>";
        // The count is written in plain decimal, so 3 punches becomes <grandtotal>3</grandtotal>.
        text = text+"<grandtotal>"+punches+"</grandtotal>";
        text = text+"<logdate>"+logdate+"</logdate>";

        text = text+"</request>";
        text = text+"</alvatec>";
        return text;
    }

    /**
     * Unlike encodeLogCouponPunched, redeemdate is sent exactly as passed, so any zone suffix it
     * contains must already be in the caller's text.
     */
    public static String encodeLogCouponRedeemed(PocketPushApp app,String msgid,int punches,String redeemdate)
    {
        String text;

        text = "<?xml version=\"1.0\"?>";

        text = text+"<alvatec>";
        text = text+"<request>";
        text = text+"<username>"+escapeXml(app.getName())+"</username>";
        text = text+"<password>"+escapeXml(app.getPassword())+"</password>";
        text = text+"<deviceid>"+app.mId+"</deviceid>";
        text = text+"<requesttype>messageredeemed</requesttype>";
        text = text+"<clientinfo>messageredeemed</clientinfo>";

        text = text+"<messageid>"+msgid+"</messageid>";
        text = text+"<grandtotal>"+punches+"</grandtotal>";
        // The caller's text goes straight into logdate, with no parsing or reformatting.
        text = text+"<logdate>"+redeemdate+"</logdate>";

        text = text+"</request>";
        text = text+"</alvatec>";
        return text;
    }

    public static String encodeLogMessageDownloaded(PocketPushApp app,String msgid)
    {
        // The timestamp is taken when the request is built, not when it is sent.
        String logdate = encodeDate();
        String text;

        text = "<?xml version=\"1.0\"?>";

        text = text+"<alvatec>";
        text = text+"<request>";
        text = text+"<username>"+escapeXml(app.getName())+"</username>";
        text = text+"<password>"+escapeXml(app.getPassword())+"</password>";
        text = text+"<deviceid>"+app.mId+"</deviceid>";
        text = text+"<requesttype>messagedownloaded</requesttype>";
        text = text+"<clientinfo>messagedownloaded</clientinfo>";

        text = text+"<messageid>"+msgid+"</messageid>";
        text = text+"<logdate>"+logdate+"</logdate>";

        text = text+"</request>";
        text = text+"</alvatec>";
        return text;
    }

    public static String encodeLogMessageOpened(PocketPushApp app,String msgid)
    {
        // Timestamped at build time with the zone suffix, like the other log requests.
        String logdate = encodeDate();
        String text;
        text = "<?xml version=\"1.0\"?>";

        text = text+"<alvatec>";
        text = text+"<request>";
        text = text+"<username>"+escapeXml(app.getName())+"</username>";
        text = text+"<password>"+escapeXml(app.getPassword())+"</password>";
        text = text+"<deviceid>"+app.mId+"</deviceid>";
        text = text+"<requesttype>messageopened</requesttype>";
        // The id follows "opened" with no space. With msgid "42", this gives opened42, while the
        // retracted request gives "retracted 42".
        text = text+"<clientinfo>opened"+msgid+"</clientinfo>";

        text = text+"<messageid>"+msgid+"</messageid>";
        text = text+"<logdate>"+logdate+"</logdate>";

        text = text+"</request>";
        text = text+"</alvatec>";
        return text;
    }

    public static String encodeLogMessageRetracted(PocketPushApp app,String msgid)
    {
        // Timestamp taken at build time, in the same format as the opened and downloaded logs.
        String logdate = encodeDate();
        String text;
        text = "<?xml version=\"1.0\"?>";

        text = text+"<alvatec>";
        text = text+"<request>";
        text = text+"<username>"+escapeXml(app.getName())+"</username>";
        text = text+"<password>"+escapeXml(app.getPassword())+"</password>";
        text = text+"<deviceid>"+app.mId+"</deviceid>";
        text = text+"<requesttype>messageretracted</requesttype>";
        // Here a space separates the word from the id, unlike the opened request.
        text = text+"<clientinfo>retracted "+msgid+"</clientinfo>";

        text = text+"<messageid>"+msgid+"</messageid>";
        text = text+"<logdate>"+logdate+"</logdate>";

        text = text+"</request>";
        text = text+"</alvatec>";
        return text;
    }

    /**
     * Sends the updatedevice request type. The device name and model are always empty, os is
     * always Android, and acceptspush is always 0. The version and coordinates appear only when
     * available.
     */
    public static String encodeRegisterDevice(PocketPushApp app)
    {
        // get information about the application (name and version)
        PackageManager packageManager = app.getPackageManager();
        String packageName = app.getPackageName();
        String appVersion = null;

        try
        {
            // Same version lookup as encodeGetMessages. A failure omits the appversion element.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            appVersion = packageInfo.versionName;
        }
        catch (Exception e)
        {
        }

        // get our current location
        PocketPushApp.Place location = app.getLocation();

        String text;

        text = "<?xml version=\"1.0\"?>";

        text = text+"<alvatec>";
        text = text+"<request>";
        text = text+"<username>"+escapeXml(app.getName())+"</username>";
        text = text+"<password>"+escapeXml(app.getPassword())+"</password>";
        text = text+"<deviceid>"+app.mId+"</deviceid>";
        text = text+"<requesttype>updatedevice</requesttype>";
        text = text+"<clientinfo>updatedevice</clientinfo>";
        text = text+"<deviceinfo>";
        text = text+"<devicename></devicename>";
        text = text+"<devicemodel></devicemodel>";
        text = text+"<os>Android</os>";

        if (appVersion != null)
            text = text+"<appversion>"+appVersion+"</appversion>";

        // This flag is fixed at 0 whatever the device's actual state.
        text = text+"<acceptspush>0</acceptspush>";

        // The coordinates sit directly inside deviceinfo, with no nested wrapper.
        if (location != null)
        {
            text = text+"<longitude>"+location.mLongitude+"</longitude>";
            text = text+"<latitude>"+location.mLatitude+"</latitude>";
        }

        text = text+"</deviceinfo>";
        text = text+"</request>";
        text = text+"</alvatec>";
        return text;
    }

    /**
     * Registers or unregisters a test device: register true sends istest 1 and false sends 0.
     * testpassword and the deviceinfo/devicename block are included only when their arguments are
     * non-null.
     */
    public static String encodeRegisterTestDevice(PocketPushApp app, String devicename,String password,boolean register)
    {
        // Only this request puts a newline after the XML declaration.
        String text = "<?xml version=\"1.0\"?>\n";

        text = text+"<alvatec>";
        text = text+"<request>";
        text = text+"<username>"+escapeXml(app.getName())+"</username>";
        text = text+"<password>"+escapeXml(app.getPassword())+"</password>";
        text = text+"<deviceid>"+app.mId+"</deviceid>";

        // The test password and device name are escaped like the credentials. Both come before
        // requesttype in the element order.
        if (password != null) text = text+"<testpassword>"+escapeXml(password)+"</testpassword>";

        if (devicename != null)
        {
            text = text+"<deviceinfo>";
            text = text + "<devicename>" + escapeXml(devicename) + "</devicename>";
            text = text+"</deviceinfo>";
        }

        text = text+"<requesttype>testdevice</requesttype>";
        text = text+"<clientinfo>testdevice</clientinfo>";

        // The boolean is written as the digit form that decodeCheckTestDevice reads back from
        // replies.
        if (register)
            text = text+"<istest>1</istest>";
        else
            text = text+"<istest>0</istest>";

        text = text+"</request>";
        text = text+"</alvatec>";
        return text;
    }
}
