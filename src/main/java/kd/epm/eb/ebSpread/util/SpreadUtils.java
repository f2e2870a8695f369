/*
 * Converts between spreadsheet JSON and Excel file bytes through the Workbook library, in both
 * directions. Each direction has a variant whose string input is Base64 text wrapping gzip data. A
 * static initializer sets the development license key when the class loads, so conversions run
 * with that key unless SetLicenseKey(false) switches it. Zipped strings become bytes through
 * ISO-8859-1 before Base64 decoding. When the JSON has a top-level styles map, it is rewritten so
 * that cell entries carry their style before the Workbook loads it.
 */
package kd.epm.eb.ebSpread.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.grapecity.documents.excel.Workbook;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpreadUtils {
    public static final String ISO_8859_1 = "ISO-8859-1";



    private static final String dev_license = "<DEV_LICENSE_KEY>";
    private static final String deploy_license = "<DEPLOY_LICENSE_KEY>";
    static {
        // Runs once at class load, before any static method can be used, so every conversion
        // starts under the development key.
        SetLicenseKey(true);
    }
    /**
     * 设置SpreadJS组件授权
     * */
    public static void SetLicenseKey(boolean isDev)
    {
        // The key is process-wide on Workbook, so the last call decides the key for every later
        // conversion.
        if (isDev) {
            Workbook.SetLicenseKey(dev_license);
        } else {
            Workbook.SetLicenseKey(deploy_license);
        }
    }
    /**
     * 加密（一层压缩）以后的Json字符 转换Excel字节流
     * @param zippedJson 加密（一层压缩）以后的Json字符
     * @return SpreadJS组件第一层转为Excel字节流
     * */
    public static byte[] transZippedJson2Excel(String zippedJson) {
        try {

            // ISO-8859-1 maps each char to one byte, so the Base64 text reaches the decoder
            // unchanged. Java requires every runtime to support this charset, so the catch only
            // wraps a checked exception.
            byte[] bs = zippedJson.getBytes(SpreadUtils.ISO_8859_1);
            // Base64 decode, then gunzip; the JSON text is built as UTF-8.
            String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(bs)), StandardCharsets.UTF_8);
            return transJson2Excel(ssjson);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 原始Json字符 转换Excel字节流
     * @param ssjson 原始Json字符
     * @return Excel字节流
     * */
    public static byte[] transJson2Excel(String ssjson)  {
        // The parse only tests for a top-level styles key; the Workbook is still loaded from the
        // text itself.
        Map<String, Object> sps = JSON.parseObject(ssjson,Map.class,new Feature[0]);
        if (sps.containsKey("styles")) {
            ssjson = trans2CompletelyJson(sps,ssjson);
        }
        Workbook workbook = new Workbook();
        workbook.fromJson(ssjson);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        workbook.save(os);
        return  os.toByteArray();
    }


    /**
     * 恢复SpreadJS承载data中定义的style的数据到实际的Json数据
     * */
    private static String trans2CompletelyJson(Map<String, Object> sps, String ssjson) {
        JSONObject stylesObj = (JSONObject)sps.get("styles");
        JSONObject spreadObj = (JSONObject)sps.get("spread");
        // Matches cell objects such as {"v":5,"s":1} or {"s":1}. Group 1 is the optional value and
        // group 2 the style key. With styles {"1":{...}}, {"v":5,"s":1} becomes
        // {"value":5,"style":{...}}.
        Pattern p = Pattern.compile( "\\{(?:\"v\":(.*?),)??\"s\":(.*?)\\}");
        StringBuffer sf = new StringBuffer();
        Matcher m = p.matcher(ssjson.substring(10,ssjson.indexOf(",\"styles")));
        while (m.find()) {
            String styleString = "";
            String valueVal = m.group(1);
            String styleVal = m.group(2);
            if (styleVal!=null) {
                // Backslashes are doubled because appendReplacement treats a backslash as an
                // escape. Without this, escape sequences inside the style JSON would be lost.
                styleString = stylesObj.getString(styleVal).replace("\\","\\\\");
            }
            // A missing or blank value produces a style-only object, so cells that carry only a
            // style get no empty value entry.
            if (valueVal!=null && !valueVal.trim().equals(""))
                m.appendReplacement(sf, "{\"value\":$1,\"style\":"+ styleString +"}");
            else
                m.appendReplacement(sf, "{\"style\":"+ styleString +"}");
        }
        // Copies the text after the last match, so unmatched parts of the scanned range are kept.
        m.appendTail(sf);
        return sf.toString();
    }

    /**
     * 两层压缩以后的Excel文件Base64字符串 转换为SpreadJS组件Json
     * @param zippedBase64String SpreadJS组件第二层压缩的Excel文件的Base64字符串
     * */
    public static String transZippedBase64StringExcel2Json(String zippedBase64String){

        byte[] bs = new byte[0];
        try {
            bs = zippedBase64String.getBytes(SpreadUtils.ISO_8859_1);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        // Base64 decoding and then gunzip yield the raw Excel file bytes, which are handed to
        // transExcel2Json.
        byte[] uncompressedData = GZIPUtils.uncompress(Base64.getDecoder().decode(bs));
        return transExcel2Json(uncompressedData);
    }


    /**
     * 将Excel字节流转为SpreadJS组件SaveJson
     * @param data Excel文件字节流
     * */
    public static String transExcel2Json(byte[] data) {
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        Workbook workbook = new Workbook();
        // Closing a ByteArrayInputStream has no effect, so the IOException branch is only formal.
        workbook.open(is);
        try {
            is.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return workbook.toJson();
    }

    /**
     * 将SpreadJS组件SaveJson转换为Excel
     * @param inStream SpreadJS组件SaveJson字节流
     * */
    public static byte[] fromJson(InputStream inStream) {
        Workbook workbook = new Workbook();
        // Reads the JSON straight from the stream, without the styles rewrite that transJson2Excel
        // applies. inStream is not closed here, so the caller still owns it.
        workbook.fromJson(inStream);
        ByteArrayOutputStream os = null;
        try {
            os = new ByteArrayOutputStream();
            workbook.save(os);
            return os.toByteArray();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {}
            }
        }
    }

    /**
     * Only sets the development key; it performs no conversion.
     */
    public static void main(String[] args) {
        SetLicenseKey(true);

    }



}
