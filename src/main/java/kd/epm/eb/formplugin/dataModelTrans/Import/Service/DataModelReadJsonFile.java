/*
 * Loads the import payload as JSON. The payload either comes directly from a JSON object the
 * caller already has, or from a temporary cached file named by the query string of a URL.
 * Downloaded text goes through getEncryptJson, whose leading characters select one of four paths:
 * AES decryption, Base64 decoding, Java deserialization limited to a single String, or plain text.
 * When formID is non-empty, only that child object is returned. Failures while loading are logged
 * and rethrown as KDBizException.
 */
package kd.epm.eb.formplugin.dataModelTrans.Import.Service;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.resource.ResManager;

import kd.bos.encrypt.EncrypterFactory;
import kd.bos.exception.KDBizException;
import kd.bos.fs.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelUtil;

public class DataModelReadJsonFile {

    /**
     * Shared logger passed to DataModelUtil.doLog on failures.
     */
    private static Log log = LogFactory.getLog(DataModelReadJsonFile.class);

    private static class InnerClass {
        private static DataModelReadJsonFile instance = new DataModelReadJsonFile();
    }

    public static DataModelReadJsonFile getInstance() {
        return DataModelReadJsonFile.InnerClass.instance;
    }

    private DataModelReadJsonFile() {
    }

    public JSONObject readJsonFile(String fileUrl, JSONObject apiJsonObject, String formID) {
        // A JSON object supplied by the caller skips download and decoding entirely.
        if (apiJsonObject != null) {
            return StringUtils.isEmpty(formID) ? apiJsonObject : apiJsonObject.getJSONObject(formID);
        }
        JSONObject jsonObject = null;
        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        int len = 0;
        InputStream inStream = null;
        try {
            // The query string is split on "&" and then "="; the configKey and id parameters
            // select the temp-file cache entry.
            String[] queryParams = new URL(fileUrl).getQuery().split("&");
            Map<String, String> downloadFileParams = new LinkedHashMap<>(queryParams.length);
            for (String queryParam : queryParams) {
                String[] p = queryParam.split("=");
                downloadFileParams.put(p[0], p[1]);
            }
            TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
            inStream = content.getInputStream();
            // Reads the stream one byte at a time into a fixed 350 MB buffer, with len ending as
            // the byte count. Content longer than the buffer raises an index exception, which the
            // catch below rewraps.
            byte[] bt = new byte[350 * 1024 * 1024];
            int temp;
            while ((temp = inStream.read()) != -1) {
                bt[len] = (byte) temp;
                len++;
            }
            // Only the first len bytes are decoded, as UTF-8.
            String sourceJson = new String(bt, 0, len, "UTF-8");
            // OrderedField keeps the JSON keys in file order.
            jsonObject = JSONObject.parseObject(getEncryptJson(sourceJson), Feature.OrderedField);
            if (!StringUtils.isEmpty(formID)) {
                jsonObject = jsonObject.getJSONObject(formID);
            }
        } catch (Exception e) {
            // Any failure, including a KDBizException from decoding, is logged and rethrown as a
            // KDBizException carrying only the message.
            DataModelUtil.doLog("getEncryptJson_readJsonFile." + e.getMessage(), log);
            throw new KDBizException(e.getMessage());
        } finally {
            // Failures while closing the stream are ignored so they cannot hide the result or the
            // earlier error.
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (Exception e) {
            }
        }
        return jsonObject;
    }

    /**
     * 按内容前缀解码得到Json
     */
    private String getEncryptJson(String sourceJson) {
        String encryPtJson = "";
        try {
            // The four prefixes start with different characters, so at most one branch runs.
            if (sourceJson.startsWith("MH")) {
                encryPtJson = EncrypterFactory.getAesEncrypter().decrypt(sourceJson);
            }
            if (sourceJson.startsWith("ey")) {
                byte[] decode = Base64.getDecoder().decode(sourceJson);
                encryPtJson = new String(decode, "UTF-8");
            }
            if (sourceJson.startsWith("rO")) {
                encryPtJson = readSerializedString(sourceJson);
            }
            if (sourceJson.startsWith("{\"")) {
                encryPtJson = sourceJson;
            }
            // Content that matches no prefix, or that decodes to an empty string, is rejected
            // here.
            if (encryPtJson.isEmpty()) {
                throw new IllegalArgumentException("Unrecognized content");
            }
            return encryPtJson;
        } catch (Exception e) {
            DataModelUtil.doLog("getEncryptJson_Base64." + e.getMessage(), log);
            throw new KDBizException(ResManager.loadResFormat("格式错误或者秘钥不对，请重新导出体系后再导入。", "DataModelReadJsonFile_0", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 读取Base64编码的序列化字符串，只接受String类型
     */
    private static String readSerializedString(String base64) throws IOException, ClassNotFoundException {
        // The MIME decoder accepts Base64 text that contains line breaks.
        byte[] data = Base64.getMimeDecoder().decode(base64);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Only the String class descriptor is resolved; any other class in the stream
                // fails with InvalidClassException before it is loaded.
                if (!String.class.getName().equals(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unsupported class");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                // Proxy classes are always refused.
                throw new InvalidClassException("Unsupported proxy class");
            }
        }) {
            // try-with-resources closes the stream after the single object is read.
            return (String) in.readObject();
        }
    }

    /**
     * 字符串解密 并返回，失败时返回原字符串
     */
    public String transEncryptStr(String sourceJson) {
        // On a decryption failure the input is returned unchanged, so text that is not encrypted
        // passes straight through.
        try {
            sourceJson = EncrypterFactory.getAesEncrypter().decrypt(sourceJson);
            return sourceJson;
        } catch (Exception e) {
            return sourceJson;
        }
    }
}
